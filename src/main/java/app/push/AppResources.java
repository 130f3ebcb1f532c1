/*
 * Holds copies of the R.string ids for the default notification channel's id and name, so push
 * code reads them through one class.
 */
package app.push;

/**
 * The resources the push code reads.
 */
public final class AppResources {
    public static final class StringResources {
        public static final int sspush_default_notification_channel_id = R.string.sspush_default_notification_channel_id;
        public static final int sspush_default_notification_channel_name = R.string.sspush_default_notification_channel_name;
    }
}
