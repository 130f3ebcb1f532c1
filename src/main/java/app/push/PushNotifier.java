/*
 * Turns an incoming PushMessage into a system notification. handleMessage first filters the
 * message: paused pushes, a repeat of the last message id and per-campaign show limits are
 * dropped. It then builds a NotificationCompat builder with icons, text and a tap intent, and
 * picks a style: big text when there is no image, big picture from a cached, asset or content
 * image, or an asynchronous download through ImageDownloadListener for http URLs. notify posts the
 * result only when alwaysNotify is set or no activity is in the foreground, then updates the badge
 * and briefly wakes the screen. PushActivityCallbacks reads push extras from created activities
 * and records the linked popup prefix.
 */
package app.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.files.ActivityUtils;
import app.files.AppProperties;
import app.files.DebugLog;
import app.files.HttpDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

import org.json.JSONArray;

public class PushNotifier {
    public static final String TAG = PushConfig.TAG;

    public static final int MAX_RETRY = 4;

    /**
     * Lifecycle callbacks that parse push extras from each created activity's intent and forward
     * pause and resume events to ActivityUtils.
     */
    public static class PushActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Intent intent = activity.getIntent();
            if( intent != null ) {
                Bundle bundle = intent.getExtras();
                // The SSPushHandled extra marks an intent as already processed, so a later
                // creation with the same intent does not store the prefix again.
                boolean checked = intent.getBooleanExtra("SSPushHandled", false);
                if( bundle != null && checked == false ) {
                    PushMessage message = new PushMessage();
                    try {
                        if( message.parse(activity, bundle) ) {
                            String linkedPopupEventIdPrefix = message.linkedPopupEventIdPrefix;
                            if( !TextUtils.isEmpty(linkedPopupEventIdPrefix) ) {
                                Log.d(TAG, "Set LinkedPopupEventIdPrefix = "+linkedPopupEventIdPrefix);
                                AppProperties.setAppProperty(activity, "sspatcher_linked_popup_event_id_prefix", linkedPopupEventIdPrefix);
                                // The prefix expires one day later: 24*60*60*1000 = 86,400,000 ms
                                // is added to the current time and stored as a decimal string.
                                AppProperties.setAppProperty(activity, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + 24*60*60*1000));
                            }
                        }
                        // This is set even when parse returns false. It is skipped if parse
                        // throws, because the exception jumps straight to the catch.
                        intent.putExtra("SSPushHandled", true);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {
            ActivityUtils.onActivityPaused();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ActivityUtils.onActivityResumed();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}
    }

    public static void init() {}

    /**
     * Nothing is posted while an activity is in the foreground unless PushConfig.alwaysNotify is
     * set. The badge update and wake lock follow the post and are skipped as well when the
     * notification service is unavailable. Reusing an id replaces the notification already shown
     * with that id.
     */
    public static void notify(Notification notification, int id, Context context, String intentClass, PushMessage message) {
        if( PushConfig.alwaysNotify || !ActivityUtils.isActivityRunningOnForeground() ) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if( notificationManager != null) {
                notificationManager.notify(id, notification);
                updateBadge(context, message, intentClass);
                acquireWakeLock(context, message);
            }
        }
    }

    /**
     * Only a positive badge_cnt reaches PushConfig.setBadgeCount; zero or negative counts leave
     * the badge as it is. Any exception from the badge call is dropped.
     */
    public static void updateBadge (Context context, PushMessage message, final String intentClass) {
        try {
            if( message.badge_cnt > 0 ) {
                PushConfig.setBadgeCount(context, message.badge_cnt);
            }
        } catch (Exception e) {
        }
    }

    public static void applyStyle(NotificationCompat.Style style, PushMessage message) {
        applyMessageText(style, message);
    }

    /**
     * Returns false when the history read through getSharedValue already holds the campaign. It
     * also returns false when the campaign appears at least max_show_cnt times across all
     * histories returned by queryByKey. Example: with max_show_cnt 2 and the campaign present once
     * in each of two histories, total reaches 2 and the result is false. Unless it returns early,
     * it appends the campaign to the stored history, even when the result is false.
     */
    public static boolean checkShowLimit(Context context, PushMessage message) {
        int max_show_cnt = message.max_show_cnt;
        if( max_show_cnt <= 0 )
            max_show_cnt = Integer.MAX_VALUE;
        // IDs are compared lower-cased in the US locale. The incoming id is also trimmed; stored
        // ids are not.
        String campaign_id = message.campaign_id.toLowerCase(Locale.US).trim();

        /* Check sharedValue based recently campaign history */
        ArrayList<String> campaign_ids = new ArrayList<>();
        try {
            // A missing value defaults to an empty JSON array. A parse failure is logged and
            // leaves campaign_ids with whatever was read before it, and that partial list then
            // overwrites the stored one.
            JSONArray jsonArray = new JSONArray(SSInterProcessDataProvider.getSharedValue(context, "sspush_history_log", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                String v = jsonArray.getString(i).toLowerCase(Locale.US);
                if (campaign_id.equals(v))
                    return false;
                campaign_ids.add(v);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        /* Count how often the campaign appears in all stored histories */
        List<SSInterProcessDataProvider.PackageKeyValue> shared_values = SSInterProcessDataProvider.queryByKey(context, "sspush_history_log");
        int total = 0;
        boolean show = true;
        for(SSInterProcessDataProvider.PackageKeyValue p : shared_values) {
            // Once the limit is reached, later histories are skipped; the break only leaves the
            // inner loop.
            if( show ) {
                try {
                    JSONArray jsonArray = new JSONArray(p.value);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String v = jsonArray.getString(i).toLowerCase(Locale.US);
                        if (campaign_id.equals(v)) {
                            if( ++total >= max_show_cnt ) {
                                show = false;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }
        campaign_ids.add(campaign_id);
        // Keeps only the 20 newest ids. With 21 entries, the oldest one at index 0 is removed.
        while( campaign_ids.size() > 20 ) {
            campaign_ids.remove(0);
        }
        try {
            SSInterProcessDataProvider.setSharedValue(context, "sspush_history_log", new JSONArray(campaign_ids).toString());
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return show;
    }

    /**
     * Names the cache file after the lower-case hex MD5 of the URL bytes in the default charset,
     * so each URL maps to one 32-character name in the app cache directory. Example: a URL ending
     * in photo.png gives sspush_ followed by 32 hex digits and .png. Without a usable extension,
     * the dot and suffix are dropped.
     */
    public static File getImageCacheFile(Context context, final String imageUrl) {
        String ext = getFileExtension(imageUrl);
        String hashName;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hashBytes = messageDigest.digest(imageUrl.getBytes());
            StringBuffer stringBuffer = new StringBuffer();
            for (byte hashByte : hashBytes) {
                stringBuffer.append(String.format("%02x", hashByte));
            }
            hashName = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        String cacheFileName = "sspush_" + (!TextUtils.isEmpty(ext) ? hashName + "." + ext : hashName);
        File file = new File(context.getCacheDir(), cacheFileName).getAbsoluteFile();
        return file;
    }

    /**
     * Holds a screen wake lock that also turns the screen on. It is always released 5000 ms later
     * through PushConfig.handler.
     */
    public static void acquireWakeLock(Context context, PushMessage message) {
        final PowerManager.WakeLock wakeLock;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if( powerManager != null ) {
            // SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when
            // the lock is taken. The tag is the package name plus a fixed suffix.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getPackageName() + ":sspush");
            try {
                if( wakeLock != null ) {
                    wakeLock.acquire();
                }
            } catch (SecurityException e) {
                // Without the WAKE_LOCK permission, acquire throws SecurityException and the lock
                // is not held. The delayed release is still posted, and its failure is ignored.
                DebugLog.e(TAG, "WAKE_LOCK permission missed", e);
            } catch (Throwable e) {
                DebugLog.e(TAG, "WAKE_LOCK exception", e);
                try {
                    wakeLock.release();
                } catch (Throwable e1) {
                }
            }
        }
        else {
            wakeLock = null;
        }
        // The release runs on PushConfig.handler. wakeLock is final so the anonymous Runnable can
        // capture it, and the null check covers the case with no PowerManager.
        PushConfig.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if( wakeLock != null )
                        wakeLock.release();
                } catch (Throwable e) {
                }
            }
        }, 5000);
    }

    /**
     * Only BigTextStyle and BigPictureStyle receive text; any other style is left unchanged. With
     * is_html set, the message is parsed as HTML, using FROM_HTML_MODE_COMPACT on Android N and
     * later and the one-argument fromHtml before that.
     */
    public static void applyMessageText(NotificationCompat.Style style, PushMessage message) {
        if( style instanceof NotificationCompat.BigTextStyle ) {
            NotificationCompat.BigTextStyle bigTextStyle = (NotificationCompat.BigTextStyle)style;
            bigTextStyle.bigText(message.is_html ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message.msg, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(message.msg)) : message.msg);
        }
        else if( style instanceof NotificationCompat.BigPictureStyle ) {
            NotificationCompat.BigPictureStyle bigPictureStyle = (NotificationCompat.BigPictureStyle)style;
            // In a big picture, the message becomes the summary text shown with the image.
            bigPictureStyle.setSummaryText(message.is_html ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message.msg, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(message.msg)) : message.msg);
        }
    }

    public static Bitmap loadBitmap(Context context, String bitmapUrl) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            if( bitmapUrl.startsWith("file:///android_asset/") ) {
                String path = bitmapUrl.substring("file:///android_asset/".length());
                is = context.getAssets().open(path);
            }
            else {
                is = context.getContentResolver().openInputStream(Uri.parse(bitmapUrl));
            }
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Throwable e) {
            DebugLog.e(TAG, "", e);
        } finally {
            if( is != null ) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the text after the last dot only when that dot lies after the last slash. Example:
     * .../pic.jpeg gives jpeg, while .../v1.2/pic gives an empty string because the dot comes
     * before the slash.
     */
    public static String getFileExtension(final String url) {
        int dot = url.lastIndexOf('.');
        int slash = url.lastIndexOf('/');
        if (dot != -1 && dot > slash) {
            int maxExtensionLength = 4;
            // only extensions of at most maxExtensionLength characters count
            if( dot + 2 + maxExtensionLength > url.length() ) {
                return url.substring(dot + 1, url.length());
            }
        }
        return "";
    }

    /**
     * Uses a random int as both the notification id and the PendingIntent request code, with no
     * extra bundle.
     */
    public static void handleMessage(Context context, PushMessage message, String intentClass) {
        handleMessage (context, message, new Random().nextInt(), null, intentClass);
    }

    /**
     * Drops the message when push notifications are paused, when it is null, or when its msg_id
     * equals the last handled id, ignoring case. Only the single most recent id is remembered.
     */
    public static void handleMessage(Context context, PushMessage message, int id, Bundle bundle, String intentClass) {
        if( PushConfig.isPushNotiPaused(context) ) {
            return;
        }
        if( message == null ) {
            return;
        }
        final String last_message_id = PushPreferences.getStringPref(context, PushPreferences.PREF_MSG_ID);
        if( !TextUtils.isEmpty(last_message_id) && last_message_id.equalsIgnoreCase(message.msg_id) ) {
            return;
        }
        // The id is stored before the show limit check, so a message blocked by its campaign limit
        // still counts as handled, and a redelivery is dropped.
        PushPreferences.setStringPref(context, PushPreferences.PREF_MSG_ID, message.msg_id);

        // check show limit if campaign_id is not null or empty && max_show_cnt > 0
        if( !TextUtils.isEmpty(message.campaign_id) && message.max_show_cnt > 0 ) {
            if( checkShowLimit(context, message) == false ) {
                return;
            }
        }

        String noticenter_title = message.title;
        String notice_message = message.msg;

        int icon = message.largeIconResId;
        int small_icon = message.smallIconResId;
        String channelId = context.getString(AppResources.StringResources.sspush_default_notification_channel_id);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        // On Lollipop and later, a small icon that is neither -1 nor 0 is used with the circle
        // color, and the large icon is added only when both icons are enabled. Otherwise the large
        // icon resource serves as both the large and the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (small_icon != -1 && small_icon != 0) {
                if (PushConfig.getUseLargeAndSmallIconBoth(context)) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                    if (bitmap != null)
                        mBuilder.setLargeIcon(bitmap);
                }
                mBuilder.setSmallIcon(small_icon);
                mBuilder.setColor(message.smallIconCircleColor);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
                if (bitmap != null)
                    mBuilder.setLargeIcon(bitmap);
                mBuilder.setSmallIcon(icon);
            }
        } else {
            // Before Lollipop, only the large icon resource is set, and it is used as the small
            // icon.
            mBuilder.setSmallIcon(icon);
        }
        // DEFAULT_ALL includes vibration, so it is used only when VIBRATE is granted; otherwise
        // only sound and lights are requested.
        mBuilder.setDefaults(context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED ? Notification.DEFAULT_ALL : Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        // The tap target is the configured class name. It falls back to the package's launcher
        // activity when the name is empty or cannot be loaded, and to the launcher intent itself
        // if even that class fails. clsName is updated on fallback because notify and the download
        // listener receive it.
        String clsName = PushConfig.getIntentClass(context);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setAction(Intent.ACTION_MAIN);
        String defaultClsName = launchIntent.getComponent().getClassName();

        if( TextUtils.isEmpty(clsName) )
            clsName = defaultClsName;

        Intent targetIntent = launchIntent;
        try {
            targetIntent = new Intent(context, Class.forName(clsName));
        } catch (ClassNotFoundException e) {
            try {
                targetIntent = new Intent(context, Class.forName(defaultClsName));
            } catch (ClassNotFoundException e1) {
                Log.e(TAG, "", e1);
            }
            clsName = defaultClsName;
        }
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance of the target instead of stacking a new one.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Extras passed by the caller travel with the tap intent and are available to
        // PushActivityCallbacks when the tapped activity is newly created.
        if( bundle != null )
            targetIntent.putExtras(bundle);
        // The linked popup prefix is stored here too, with the same one-day expiry as in
        // PushActivityCallbacks, so it is set even if the notification is never tapped.
        if( !TextUtils.isEmpty(message.linkedPopupEventIdPrefix) ) {
            AppProperties.setAppProperty(context, "sspatcher_linked_popup_event_id_prefix", message.linkedPopupEventIdPrefix);
            AppProperties.setAppProperty(context, "sspatcher_linked_popup_expired_time", String.valueOf(System.currentTimeMillis() + 24*60*60*1000));
        }
        mBuilder.setAutoCancel(true);
        if (!TextUtils.isEmpty(noticenter_title))
            mBuilder.setContentTitle(noticenter_title);
        mBuilder.setContentText(notice_message);
        // FLAG_IMMUTABLE is required when targeting Android 12 or higher. The notification id is the
        // request code, so a new push does not cancel the intent of one still shown.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(contentIntent);

        Notification notification = null;
        // No image URL gives big text. A URL starting with http, which includes https, uses the
        // cache file or starts a download. Any other URL is loaded locally, falling back to the
        // plain builder.
        if (TextUtils.isEmpty(message.img_url)) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
            if (!TextUtils.isEmpty(noticenter_title))
                bigTextStyle.setBigContentTitle(noticenter_title);
            applyMessageText(bigTextStyle, message);
            notification = bigTextStyle.build();
        } else {
            if (message.img_url.startsWith("http")) {
                final File file = getImageCacheFile(context, message.img_url);
                // A cached file skips the network. A file that does not decode is deleted in the
                // catch, and the code falls through to download it again.
                if (file.exists()) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap == null)
                            throw new IOException("cached image does not decode: " + file);
                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(mBuilder);
                        if (!TextUtils.isEmpty(noticenter_title))
                            bigPictureStyle.setBigContentTitle(noticenter_title);
                        applyMessageText(bigPictureStyle, message);
                        bigPictureStyle.bigPicture(bitmap);
                        notification = bigPictureStyle.build();
                        // Returns right after posting so the shared notify call at the end does
                        // not post twice.
                        notify(notification, id, context, clsName, message);
                        DebugLog.d(TAG, "notify from cached image");

                        return;
                    } catch (Throwable e) {
                        DebugLog.e(TAG, "", e);
                        file.delete();
                    }
                }

                // The download runs on PushConfig.executor. ImageDownloadListener keeps the
                // builder, id and intent class so BigPictureNotifyTask can post later, which is
                // why this branch returns without notifying.
                final HttpDownloader downloader = new HttpDownloader(message.img_url);
                downloader.setOnDownloadCompleteListener(new ImageDownloadListener(downloader, file, mBuilder, message, id, context, clsName));
                downloader.execute(PushConfig.executor);
                return;
            } else {
                Bitmap bitmap = loadBitmap(context, message.img_url);
                if (bitmap != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(mBuilder);
                    if (!TextUtils.isEmpty(noticenter_title))
                        bigPictureStyle.setBigContentTitle(noticenter_title);
                    applyMessageText(bigPictureStyle, message);
                    bigPictureStyle.bigPicture(bitmap);
                    notification = bigPictureStyle.build();
                } else {
                    // The image failed to load, so the notification shows text only, without a big
                    // text style.
                    notification = mBuilder.build();
                }
            }
        }
        notify(notification, id, context, clsName, message);
    }
}
