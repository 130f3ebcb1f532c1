/*
 * Keeps a synchronized count of resumed activities: a resume adds one, a pause takes one away
 * without going below zero, and the foreground check is true while the count is positive.
 */
package app.files;

/**
 * Whether an activity of the app is in the foreground, counted from the activity lifecycle
 * callbacks that push registers.
 */
public class ActivityUtils {
    public static int resumedActivities = 0;

    public static synchronized void onActivityResumed() {
        resumedActivities++;
    }

    public static synchronized void onActivityPaused() {
        // Clamped at zero, so an extra pause at count 0 leaves 0 and the next resume still gives
        // 1.
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    public static synchronized boolean isActivityRunningOnForeground() {
        return resumedActivities > 0;
    }
}
