/*
 * Holds push settings in two forms: an instance carries the values given at setup, while the
 * static methods read and write the stored settings through PushPreferences. All push code shares
 * the static main-thread Handler, the single-thread executor and the alwaysNotify flag. The
 * registrar's class name is stored as a preference and turned into a PushRegistrar by reflection
 * each time push is switched on or off.
 */
package app.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.files.DebugLog;
import app.files.OneThreadExecutor;

/**
 * Push settings. An instance carries what PushManager.initializeSSPush stores; the static helpers
 * read and change the stored settings afterwards.
 */
public class PushConfig {
    public static final String TAG = "sspush";
    public static final String LOG_TAG = TAG;
    public static final String logPrefix = TAG;

    /**
     * Stored as the client type and loaded by createRegistrar with Class.forName, so it must stay
     * the full name of a PushRegistrar class with a public no-argument constructor.
     */
    public static final String CLIENT_TYPE_FCM = "kr.co.sysavan.sspush.SSPush_FCM";
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final OneThreadExecutor executor = new OneThreadExecutor("SSPush");
    /**
     * Posts notifications even while an activity of the app is in the foreground.
     */
    public static boolean alwaysNotify = false;

    public final Context context;
    public final String cmsId;
    public final String clientType;
    public boolean badgeEnable = false;
    public String intentClass = "";
    public boolean useLargeAndSmallIconBoth = false;

    public PushConfig(Context context, String cmsId, String clientType) {
        // Keeps the application context rather than the one passed in, so holding a config does
        // not keep an activity alive.
        this.context = context.getApplicationContext();
        this.cmsId = cmsId;
        this.clientType = clientType;
    }

    public static PushConfig createDefaultConfig_FCM(Context context, String cmsId) {
        return new PushConfig(context, cmsId, CLIENT_TYPE_FCM);
    }

    /**
     * Tells the launcher the badge count, when badges are enabled.
     */
    public static void setBadgeCount(Context context, int count) {
        // Nothing is sent unless the stored badge flag is true, and that flag reads as false until
        // something stores it.
        if (!PushPreferences.getBooleanPref(context, PushPreferences.PREF_BADGE_ENABLED, false)) {
            return;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // Negative counts are sent as 0, so -3 becomes 0.
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (launchIntent != null && launchIntent.getComponent() != null) {
            // The class name is added only when the package has a launch intent with a component;
            // otherwise the broadcast carries just the count and package name.
            intent.putExtra("badge_count_class_name", launchIntent.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    /**
     * Stores the choice, then registers or unregisters the push service. A changed choice is
     * also sent to the push server.
     */
    public static void setRemotePushNotiEnabled(Context context, boolean enabled) {
        // The dirty flag is raised only when setBooleanPref returns true, so repeating the same
        // choice leaves it as it was.
        if (PushPreferences.setBooleanPref(context, PushPreferences.PREF_PUSH_ONOFF, enabled)) {
            PushPreferences.setBooleanPref(context, PushPreferences.PREF_DIRTY, true);
        }
        // The registrar is rebuilt from the stored class name on every call; if that name gives no
        // class, the choice is stored but no service is touched.
        PushRegistrar registrar = createRegistrar(getClientType(context));
        if (registrar == null) {
            return;
        }
        if (enabled) {
            registrar.registerPushService(context);
        } else {
            registrar.unregisterPushService(context);
        }
    }

    public static boolean isRemotePushNotiEnabled(Context context) {
        // Push counts as on until a choice is stored.
        return PushPreferences.getBooleanPref(context, PushPreferences.PREF_PUSH_ONOFF, true);
    }

    public static boolean isPushNotiPaused(Context context) {
        // Reads as not paused until a pause is stored; this flag is separate from the on/off
        // choice.
        return PushPreferences.getBooleanPref(context, PushPreferences.PREF_PAUSE_PUSH, false);
    }

    public static void setPushToken(Context context, String token) {
        PushPreferences.setStringPref(context, PushPreferences.PREF_FCM_DEVICETOKEN, token);
    }

    public static void enableComponent(Context context, String className) {
        // DONT_KILL_APP keeps the running process alive while the component is enabled.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, className),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static String getClientType(Context context) {
        return PushPreferences.getStringPref(context, PushPreferences.PREF_PUSHCLIENT_CLASSNAME);
    }

    /**
     * The registrar named by its class; null when there is no such class.
     */
    public static PushRegistrar createRegistrar(String className) {
        try {
            // Any failure, such as a missing class, a class that is not a PushRegistrar, no public
            // no-argument constructor, or a null name, is caught, logged and turned into null.
            return (PushRegistrar) Class.forName(className).getConstructor().newInstance();
        } catch (Exception e) {
            DebugLog.e(TAG, "no push registrar " + className, e);
            return null;
        }
    }

    public static String getIntentClass(Context context) {
        return PushPreferences.getStringPref(context, PushPreferences.PREF_TARGETINTENT);
    }

    public static boolean getUseLargeAndSmallIconBoth(Context context) {
        return PushPreferences.getBooleanPref(context, PushPreferences.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, false);
    }
}
