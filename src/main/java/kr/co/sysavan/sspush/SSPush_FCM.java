/*
 * Obtains the Firebase Cloud Messaging token on Android, stores it in PushPreferences and keeps
 * the device's topic subscriptions in step with its locale, time zone, settings and paid status.
 * initialize_sspush checks Play Services and then calls registerPushService or
 * unregisterPushService, and both of these call fetchToken. The asynchronous token callback stores
 * the token, marks "dirty" if it changed and calls registerToSSPushServer. That method syncs
 * topics, reports consent to Analytics and, when dirty, sends to the push server. State is shared
 * only through preference keys: "fcm_device_token", "dirty", "register_cnt2" and
 * "fcm_registered_topics".
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import app.files.AppProperties;
import app.files.DebugLog;
import app.push.PushConfig;
import app.push.PushPreferences;
import app.push.PushRegistrar;
import app.push.SsPushSubscribeTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

public class SSPush_FCM extends Activity implements PushRegistrar
{
    /**
     * Passed as the push type to SsPushSubscribeTask.sendToSSPushServer.
     */
    public static final String pushType = "fcm";

    /**
     * Sent locally only when a fetched token differs from the stored one.
     */
    public static final String ACTION_BROADCAST_FCM_TOKEN_CHANGED = "kr.co.sysavan.sspush.intent.TOKEN_CHANGED";

    public static final String logTag = PushConfig.logPrefix + "_Google";

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Added in initialize_sspush when remote push is enabled. A change to "paid_user" (matched
     * ignoring case) re-fetches the token, and that run of syncTopics then adds or drops
     * "ss_paid_user".
     */
    public AppProperties.OnChangeListener ssAppPropertyListener = new AppProperties.OnChangeListener() {
        @Override
        public void onChangedSSAppPropertyValue(Context context, String key, String oldV, String newV)
        {
            if ("paid_user".equalsIgnoreCase(key)) {
                fetchToken(context);
            }
        }
    };

    @Override
    public void initialize_sspush(Context context, PushConfig config)
    {
        // All later calls, including the asynchronous callbacks, get the application context
        // rather than the passed one.
        final Context appContext = context.getApplicationContext();

        // The component is enabled before the availability check, so it stays enabled even when
        // Play Services is missing.
        PushConfig.enableComponent(appContext, SSPush_FCM.class.getName());

        // check play service availability
        if ((!isPlayServicesAvailable(appContext)))
        {
            DebugLog.error(logTag, "Google Play Service not available");
            return;
        }

        // When remote push is off, the unregister path still fetches the token. syncTopics then
        // leaves out the "ss_appid_" topic, so the diff unsubscribes it.
        if (PushConfig.isRemotePushNotiEnabled(appContext))
        {
            AppProperties.addSSAppPropertyOnChangeListener(ssAppPropertyListener);
            registerPushService(appContext);
        }
        else
        {
            unregisterPushService(appContext);
        }
    }

    @Override
    public void registerPushService(Context context)
    {
        if (isPlayServicesAvailable(context))
        {
            fetchToken(context);
        }
        else
        {
            Log.i(getLogTag(), "No valid Google Play Services APK found.");
        }
    }

    /**
     * Called from the token callback after each successful, non-empty fetch, whether or not the
     * token changed.
     */
    @Override
    public void registerToSSPushServer(Context context)
    {
        syncTopics(context);
        reportAgreement(context);

        final int SYNC_COUNT = 10;
        // The default of -1 makes the first call store 0, and 0 % 10 == 0 forces a sync. After
        // that the counter forces one on calls 10, 20, 30 and so on.
        int count = PushPreferences.getIntPref(context, "register_cnt2", -1);
        ++count;
        PushPreferences.setIntPref(context, "register_cnt2", count);
        if ((count % SYNC_COUNT) == 0)
        {
            // force synchronization
            PushPreferences.setBooleanPref(context, "dirty", true);
        }
        // "dirty" is set either here or by a token change in fetchToken.
        if (PushPreferences.getBooleanPref(context, "dirty", false))
        {
            SsPushSubscribeTask.sendToSSPushServer(context, pushType, "fcm_device_token");
        }
    }

    @Override
    public void unregisterPushService(Context context)
    {
        if (isPlayServicesAvailable(context))
        {
            fetchToken(context);
        }
        else
        {
            Log.i(getLogTag(), "No valid Google Play Services APK found.");
        }
    }

    /** Check the device to make sure it has the Google Play Services APK. */
    public static boolean isPlayServicesAvailable(Context context)
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * synchronized only covers starting the request, because the listener runs later on
     * completion.
     */
    private synchronized void fetchToken(final Context context) // refresh token
    {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed fetch leaves the stored token, the topics and the server state
                        // as they were.
                        if (!task.isSuccessful()) {
                            Log.w(getLogTag(), "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        DebugLog.debug(getLogTag(), "InstanceID(Registration ID=" + token);

                        if (TextUtils.isEmpty(token)) {
                            return;
                        }

                        // The boolean result is taken as whether the stored token differed from
                        // the new one.
                        boolean changed = PushPreferences.setStringPref(context, "fcm_device_token", token);
                        if (changed) {
                            // mark dirty to register new token to sspush server
                            PushPreferences.setBooleanPref(context, "dirty", true);
                        }

                        registerToSSPushServer(context);

                        // The broadcast comes after registration has started, so receivers see the
                        // new token already stored.
                        if (changed) {
                            // notify token changed
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_BROADCAST_FCM_TOKEN_CHANGED));
                        }
                    }
                }
        );
    }

    /**
     * Returns the last token saved by fetchToken.
     */
    public static String getFCMDeviceToken(Context context)
    {
        return PushPreferences.getStringPref(context, "fcm_device_token");
    }

    /**
     * Builds the wanted topic set, diffs it against the stored comma-joined list, and subscribes
     * or unsubscribes each difference. Each successful callback then updates the stored list.
     */
    private void syncTopics(final Context context)
    {
        Locale locale = Locale.getDefault();
        if (null == locale) {
            locale = context.getResources().getConfiguration().locale;
        }
        final TreeSet<String> healthyTopics = new TreeSet<>();
        TimeZone timeZone = TimeZone.getDefault();
        String language = locale.getLanguage().toLowerCase(Locale.US);
        if ("iw".equals(language)) {
            // map legacy language codes
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }
        // The country is upper-cased in Locale.US so that topic names do not depend on the device
        // locale's case rules.
        final String country = locale.getCountry().toUpperCase(Locale.US);

        // The raw offset ignores daylight saving. Milliseconds become seconds, then whole hours
        // with integer division truncating toward zero: +5:30 (19800000) gives 5 and "ss_tz_5",
        // and -3:30 gives -3.
        int zoffset = timeZone.getRawOffset() / 1000;
        if (zoffset != 0) {
            zoffset /= 3600;
        }
        healthyTopics.add(String.format(Locale.US, "ss_tz_%d", zoffset));
        healthyTopics.add(String.format(Locale.US, "ss_lang_%s", language));
        // ss_lang_etc
        final String globalLanguages = "zh,ko,de,ru,ms,es,en,vi,pt,ar,hi,id,ja,th,nl,fr,it,el";
        // This is a substring test on the comma-joined string. For example "ko" is found, so no
        // "ss_lang_etc", while "sw" is not, so it is added.
        if (!globalLanguages.contains(language)) {
            healthyTopics.add("ss_lang_etc");
        }
        // ss_lang_cjk
        if ("zh,ko,ja".contains(language)) {
            healthyTopics.add("ss_lang_cjk");
        }

        // ss_lang_{language}-{country}
        final String globalLanguageCountries = "en,zh,es,pt";
        // Only these languages also get a language-country topic, for example "ss_lang_pt-BR".
        if (globalLanguageCountries.contains(language)) {
            healthyTopics.add(String.format(Locale.US, "ss_lang_%s-%s", language, country));
        }

        // ss_lang_zh-Hans , ss_lang_zh-Hant
        if ("zh".equals(language)) {
            // CN and SG map to Simplified, and every other zh country, including an empty one,
            // maps to Traditional.
            if (country.equals("CN") || country.equals("SG")) {
                healthyTopics.add("ss_lang_zh-Hans");
            } else {
                healthyTopics.add("ss_lang_zh-Hant");
            }
        }

        // ss_country_*
        healthyTopics.add(String.format(Locale.US, "ss_country_%s", country));

        // ss_country_etc
        final String globalCountries = "TW,KR,DE,RU,MY,MX,US,VN,BR,ES,AE,GB,IN,ID,JP,CN,TH,HK,NL,FR,IT,GR";
        if (!globalCountries.contains(country)) {
            healthyTopics.add("ss_country_etc");
        }

        // ss_appid_*, SSAppProperties : paid_user
        if (PushConfig.isRemotePushNotiEnabled(context))
        {
            healthyTopics.add("ss_appid_" + context.getPackageName());
        }

        if (AppProperties.isPaidUser(context))
        {
            healthyTopics.add("ss_paid_user");
        }

        Log.i(getLogTag(), "Topics for FCM : " + TextUtils.join(",", healthyTopics));
        // The lock is created per call, so it only orders the callbacks started by this call while
        // they read, modify and write the stored list.
        final Object lock = new Object();

        // An empty stored string splits into a single empty element, which the next line removes.
        final HashSet<String> registeredTopics = new HashSet<>(Arrays.asList(PushPreferences.getStringPref(context, "fcm_registered_topics").split(",")));
        registeredTopics.removeAll(Arrays.asList(new String[] { "", null }));

        // For example, with stored {ss_tz_9, ss_lang_ko} and wanted {ss_tz_9, ss_lang_en},
        // ss_lang_ko is unsubscribed and ss_lang_en is subscribed.
        final HashSet<String> unsubscribeTopics = new HashSet<>(registeredTopics);
        unsubscribeTopics.removeAll(healthyTopics);
        final HashSet<String> subscribeTopics = new HashSet<>(healthyTopics);
        subscribeTopics.removeAll(registeredTopics);

        // Unsubscribe topics
        for (final String topic : unsubscribeTopics)
        {
            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A failed unsubscribe keeps the topic in the stored list, so the next
                        // sync diffs it out and tries again.
                        if (!task.isSuccessful()) {
                            Log.e(getLogTag(), "Unsubscribe Topic failed : " + topic);

                        } else {
                            synchronized (lock) {
                                // The stored list is re-read inside the lock instead of using the
                                // local set, so removals and additions already saved by other
                                // callbacks are kept.
                                final HashSet<String> registeredTopics = new HashSet<>(Arrays.asList(PushPreferences.getStringPref(context, "fcm_registered_topics").split(",")));
                                registeredTopics.removeAll(Arrays.asList(new String[] { "", null }));

                                registeredTopics.remove(topic);

                                PushPreferences.setStringPref(context, "fcm_registered_topics", TextUtils.join(",", registeredTopics));
                            }
                            Log.d(getLogTag(), "Unsubscribe Topic succ: " + topic);
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e(logTag, "", e);
            }
        }

        // Subscribe topics
        for (final String topic : subscribeTopics)
        {
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A failed subscribe is never stored, so the next sync sees it as missing
                        // and subscribes again.
                        if (!task.isSuccessful()) {
                            Log.e(getLogTag(), "Subscribe Topic failed : " + topic);

                        } else {
                            synchronized (lock) {
                                final HashSet<String> registeredTopics = new HashSet<>(Arrays.asList(PushPreferences.getStringPref(context, "fcm_registered_topics").split(",")));
                                registeredTopics.removeAll(Arrays.asList(new String[] { "", null }));

                                registeredTopics.add(topic);

                                PushPreferences.setStringPref(context, "fcm_registered_topics", TextUtils.join(",", registeredTopics));
                            }
                            Log.d(getLogTag(), "Subscribe Topic succ: " + topic);
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e(logTag, "", e);
            }
        }
    }

    private void reportAgreement(final Context context)
    {
        // The Analytics user property "sspush_agreed" gets the string "true" or "false", matching
        // the remote-push setting each time registration runs.
        final String agreed = PushConfig.isRemotePushNotiEnabled(context) ? "true" : "false";
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("sspush_agreed", agreed);
    }
}
