/*
 * Opens another app, or a store listing for it, through the application context from AppContext.
 * Run first resolves the package with getProperPkgName, which matches installed packages
 * case-insensitively and falls back to the first activity that handles launch_uri. If a name comes
 * back, RunApp starts it; otherwise ProcessInstall maps the channel code to a Market and passes
 * the store id to launchMarketWithCallback. Store launches go to MarketLauncher either at once or
 * 500 ms later on mHandler, depending on the static mGameEngineMode flag. RunApp, RunAppByUrl and
 * Run log exceptions and return false.
 */
package app.launch;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import app.files.MarketLauncher;
import app.files.MarketLauncher.Market;
import app.files.MarketLauncher.MarketReferrer;

import java.util.HashSet;
import java.util.List;

public class AppLauncher {

	public static boolean mGameEngineMode = false;
	/**
	 * Created when the class loads, so it is bound to the Looper of the thread that loads it; that
	 * thread must have a Looper.
	 */
	public static Handler mHandler = new Handler();
	public static boolean LaunchAmazonStore(String pkgName ){return launchMarket(Market.AMAZON, pkgName );}
	public static boolean LaunchBaiduStore(String pkgName ) {
		return launchMarket( Market.BAIDU , pkgName );
	}
	public static boolean LaunchGoogleMarket(String pkgName ) {
		return LaunchGoogleMarket(pkgName, null);
	}
	public static boolean LaunchGoogleMarket(String pkgName, MarketReferrer referrer ) {
		return launchMarketWithCallback( Market.GOOGLEPLAY , pkgName,referrer );
	}
	public static boolean LaunchQihoo360Store(String pkgName ) {
		return launchMarket( Market.QIHOO360 , pkgName );
	}
	public static boolean LaunchSamsungStore(String pkgName ) {
		return launchMarket( Market.SAMSUNG , pkgName );
	}
	public static boolean LaunchXiaomiStore(String pkgName ) {
		return launchMarket( Market.XIAOMI , pkgName );
	}
	public static boolean ProcessInstall(String channelCode, String market_id) {
		if(TextUtils.isEmpty(market_id))
			return false;
		// channelCode must be non-null; it is trimmed and lowercased before lookup, so " ABC " and
		// "abc" find the same Market.
		Market market = MarketLauncher.findMarketFromCMSID(channelCode.toLowerCase().trim());
		return launchMarket( market , market_id );
	}
	public static boolean ProcessInstall(String channelCode, String market_id, MarketLauncher.MarketReferrer marketReferrer ) {
		if(TextUtils.isEmpty(market_id))
			return false;
		Market market = MarketLauncher.findMarketFromCMSID(channelCode.toLowerCase().trim());
		return launchMarketWithCallback( market, market_id,marketReferrer );
	}
	public static boolean Run(String channelCode, String pkgName, String launch_uri, String market_id) {
		boolean ret = false;
		// pkgName must be non-null. This call sits outside the try, so its exceptions reach the
		// caller.
		String properPkgName = getProperPkgName( pkgName, launch_uri);
		try {
			// A non-empty name means something can be launched, so market_id is only used when
			// nothing resolved.
			if( !properPkgName.isEmpty() ) {
				ret = RunApp( properPkgName );
			}
			else {
				ret = ProcessInstall( channelCode, market_id );
			}
		}
		catch (Exception e) {
			Log.e("SSAppLaunch", "", e);
		}

		return ret;
	}
	public static boolean RunApp(String pkgName) {
		boolean ret = false;
		try {
			// getLaunchIntentForPackage returns null when the package has no launcher activity.
			// The NullPointerException that follows is caught below and reported as false.
			Intent LaunchIntent = AppContext.getApp().getPackageManager().getLaunchIntentForPackage( pkgName );
			LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			LaunchIntent.setAction(Intent.ACTION_MAIN);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity.
			LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getApp().startActivity(LaunchIntent);
			ret = true;
		}
		catch (Exception e) {
			Log.e("SSAppLaunch", "", e);
		}
		return ret;
	}
	public static boolean RunAppByUrl( String url ){
		return RunAppByUrl(url, null);
	}
	public static boolean RunAppByUrl( String url, String packageName ){
		boolean ret = false;
		try {
			 PackageManager packageManager = AppContext.getApp().getPackageManager();
			 Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( url));
			 if(!TextUtils.isEmpty(packageName))
				 launchIntent.setPackage(packageName);

			 // The activity only starts when at least one activity resolves, so an unhandled URL
			 // returns false instead of throwing ActivityNotFoundException.
			 List<ResolveInfo> list = AppContext.getApp().getPackageManager().queryIntentActivities(launchIntent, 0);
			 if(!list.isEmpty())
			 {
				 launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 AppContext.getApp().startActivity(launchIntent);
				 ret = true;
			 }
		}
		catch (Exception e) {
			Log.e("SSAppLaunch", "", e);
		}
		return ret;
	}
	public static boolean launchMarket( final Market market , final String market_id ) {
		return launchMarketWithCallback(market,market_id,null);
	}
	public static boolean launchMarketWithCallback( final Market market , final String market_id, final MarketReferrer marketReferrer ) {
		// True means the launch was scheduled, not that a store opened; an empty market_id returns
		// false and schedules nothing.
		if(TextUtils.isEmpty(market_id))
			return false;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				MarketLauncher.launchMarket( AppContext.getApp(), market, market_id, false, true, marketReferrer );
			}
		};
		// In game engine mode the launch runs on the calling thread; otherwise it is posted to
		// mHandler with a 500 ms delay.
		if(mGameEngineMode)
			runnable.run();
		else
			mHandler.postDelayed(runnable, 500);
		return true;
	}
	public static HashSet<String> getInstalledPackageNames() {
		// Names are lowercased, so callers must lowercase before a contains check. Names that
		// differ only in case collapse into one entry.
		HashSet<String> packages = new HashSet<>();
		List<PackageInfo> pkgAppsList = AppContext.getApp().getPackageManager().getInstalledPackages(0);
		for(int i=0;i<pkgAppsList.size();i++)
		{
			PackageInfo packageInfo = pkgAppsList.get(i);
			String package_name = packageInfo.packageName.toLowerCase();
			String version_name = packageInfo.versionName;
			int version_code = packageInfo.versionCode;
			packages.add(package_name);
		}
		return packages;
	}
	/**
	 * pkgName must be non-null. Example: " Com.Foo " matches an installed "com.foo" or "com.Foo"
	 * and the installed name is returned; if none is installed, the package of the first activity
	 * resolving launch_uri is returned, and "" when there is none.
	 */
	public static String getProperPkgName(String pkgName, String launch_uri) {
		pkgName = pkgName.trim().toLowerCase();
		HashSet<String> packages = getInstalledPackageNames();
		boolean installed_pkg = packages.contains( pkgName );

		if(installed_pkg) {
			// A second query recovers the installed name in its original case, because the set
			// holds only lowercased names.
			for (PackageInfo packageInfo : AppContext.getApp().getPackageManager().getInstalledPackages(0))
				if (packageInfo.packageName.equalsIgnoreCase(pkgName))
					return packageInfo.packageName;
		}
		else if(!installed_pkg && !AppContext.isEmptyString(launch_uri)) {
			// The package of the first matching activity is returned without being compared to
			// pkgName.
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( launch_uri));
			List<ResolveInfo> list = AppContext.getApp().getPackageManager().queryIntentActivities(launchIntent, 0);
			if(!list.isEmpty())
				return list.get(0).activityInfo.packageName;
		}
		return "";
	}
	public static boolean isInstalled(String pkgName, String launch_uri){
		// Follows getProperPkgName's rules, so the result is true when pkgName is installed or
		// when any activity handles launch_uri.
		return !getProperPkgName(pkgName, launch_uri).isEmpty();
	}
	
	public static void setGameEngineMode(boolean mode) {
		// The flag is static, so it applies to every later store launch in the process.
		mGameEngineMode = mode;
	}

}
