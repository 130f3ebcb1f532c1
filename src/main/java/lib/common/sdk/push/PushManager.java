/*
 * Runs once at startup with a PushConfig. It writes the app, locale, device and version details
 * into push preferences, creates the default notification channel on Android 8.0 and later, and
 * registers activity callbacks on the application. Last, it starts the registrar chosen by the
 * config's client type, so every preference is written before the registrar is created and
 * started.
 */
package lib.common.sdk.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.files.DeviceIdentifier;
import app.files.WebLog;
import app.push.AppResources;
import app.push.PushConfig;
import app.push.PushNotifier;
import app.push.PushPreferences;
import app.push.PushRegistrar;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Sets push up when the app starts: stores what the push code reads, creates the notification
 * channel, watches the activities and starts the registrar.
 */
public class PushManager {
    public static void initializeSSPush(PushConfig config) {
        // config.context must be the Application itself, because it is cast to Application when
        // the callbacks are registered.
        Context context = config.context;
        // Locale and time zone are read once here, so later device changes are not stored until
        // this runs again.
        Locale locale = Locale.getDefault();

        PushPreferences.setStringPref(context, PushPreferences.PREF_APPID, config.cmsId);
        PushPreferences.setStringPref(context, PushPreferences.PREF_PUSHCLIENT_CLASSNAME, config.clientType);
        PushPreferences.setStringPref(context, PushPreferences.PREF_TARGETINTENT, config.intentClass);
        PushPreferences.setBooleanPref(context, PushPreferences.PREF_BADGE_ENABLED, config.badgeEnable);
        PushPreferences.setBooleanPref(context, PushPreferences.PREF_NOTICENTER_USE_LARGE_AND_SMALL_ICON, config.useLargeAndSmallIconBoth);
        PushPreferences.setStringPref(context, PushPreferences.PREF_NOTICENTER_APPNAME,
                context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
        PushPreferences.setStringPref(context, PushPreferences.PREF_LANGUAGE, locale.getLanguage());
        PushPreferences.setStringPref(context, PushPreferences.PREF_COUNTRY, locale.getCountry());
        // Stores the raw offset in seconds, without daylight saving: UTC+9 is 32400000 ms, stored
        // as "32400".
        PushPreferences.setStringPref(context, PushPreferences.PREF_TIMEZONE, String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        PushPreferences.setStringPref(context, PushPreferences.PREF_DEVICEUID, DeviceIdentifier.getSSUDID(context));
        PushPreferences.setStringPref(context, PushPreferences.PREF_APPVERSION, WebLog.getVersionName(context));
        PushPreferences.setStringPref(context, PushPreferences.PREF_DEVICENAME, Build.DEVICE);
        PushPreferences.setStringPref(context, PushPreferences.PREF_DEVICEMODEL, Build.MODEL);
        PushPreferences.setStringPref(context, PushPreferences.PREF_DEVICEVERSION, Build.VERSION.RELEASE);

        // NotificationChannel exists only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(AppResources.StringResources.sspush_default_notification_channel_id),
                    context.getString(AppResources.StringResources.sspush_default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists updates its name instead of adding
            // another, so repeated calls leave one channel.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        ((Application) context).registerActivityLifecycleCallbacks(new PushNotifier.PushActivityCallbacks());

        PushRegistrar registrar = PushConfig.createRegistrar(config.clientType);
        // When config.clientType yields no registrar, setup ends after the callbacks are
        // registered.
        if (registrar != null) {
            registrar.initialize_sspush(context, config);
        }
    }
}
