/*
 * Passes app-launch and install requests to AppLauncher. setApplication registers the Application
 * with AppContext and turns on AppLauncher's game-engine mode. runApp and installApp hand their
 * work to mQueueMessage and return at once, so setQueueMessage must supply it before either is
 * called. getProperPkgName and isInstalled pass straight through and answer on the calling thread.
 */
package kr.co.sysavan;

import android.app.Application;
import android.text.TextUtils;

import app.files.MarketLauncher;
import app.launch.AppContext;
import app.launch.AppLauncher;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public class SSGameAppLaunch {
    public static CommonGLQueueMessage mQueueMessage;
    
    public interface SSGameAppLaunchQueueMessage extends CommonGLQueueMessage {}
    
    public static void setApplication(Application app) {
        AppContext.setApp(app);
        AppLauncher.setGameEngineMode(true);
        
    }
    
    /**
     * Returns true as soon as the work is queued, so the result says nothing about whether a
     * launch happened. Up to three attempts run in turn until one succeeds: URL scheme with app
     * id, then URL scheme alone, then app id alone. A null or empty argument skips every attempt
     * that needs it.
     */
    public static boolean runApp(final String appId, final String urlScheme) {
        mQueueMessage.run(new Runnable() {
            @Override
            public void run() {
                boolean rc = false;
                if(!TextUtils.isEmpty(urlScheme) && !TextUtils.isEmpty(appId)) {
                    rc = AppLauncher.RunAppByUrl(urlScheme, appId);    
                }
                
                if(!rc && !TextUtils.isEmpty(urlScheme))
                    rc = AppLauncher.RunAppByUrl(urlScheme);
                
                if(!rc && !TextUtils.isEmpty(appId))
                    AppLauncher.RunApp(appId);
            }
        });
        return true;
    }
    
    public static String getProperPkgName(String defaultPkgName, String defaultPkgName2) {
        return AppLauncher.getProperPkgName(defaultPkgName, defaultPkgName2);
    }
    
    public static boolean isInstalled(String pkgName, String className) {
        return AppLauncher.isInstalled(pkgName, className);
    }
    
    public static boolean installApp(final String appId, final String marketUrl, final String utmMedium, final String utmCampaign) {
        mQueueMessage.run( new Runnable() {
            public void run() {
                MarketLauncher.MarketReferrer ref = new MarketLauncher.MarketReferrer();
                ref.utmMedium = utmMedium;
                ref.utmCampaign = utmCampaign;
                AppLauncher.ProcessInstall(appId, marketUrl, ref);
            }
        });
        return true;
    }
    
    public static void setQueueMessage(CommonGLQueueMessage queueMessage) {
        mQueueMessage = queueMessage;
    }
}
