/*
 * Stores string properties in one private shared preferences file and, when a write changes a
 * value, tells every registered listener on the calling thread. setAppProperty reads the old
 * value, writes the new one, then compares the two. Listeners sit in a copy-on-write list, so one
 * can be added while a notification is still running.
 */
package app.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide string properties shared by the patcher, the store and push, such as "paid_user" and
 * the linked popup event. Listeners hear of every value that changes.
 */
public class AppProperties {
    public static final String PREFS_NAME = "ssappproperties";
    public static final String KEY_PAID_USER = "paid_user";

    public interface OnChangeListener {
        void onChangedSSAppPropertyValue(Context context, String key, String oldValue, String newValue);
    }

    public static final CopyOnWriteArrayList<OnChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addSSAppPropertyOnChangeListener(OnChangeListener listener) {
        // addIfAbsent keeps one registration per listener object, so registering the same listener
        // twice still gives one callback per change.
        listeners.addIfAbsent(listener);
    }

    public static String getAppProperty(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setAppProperty(Context context, String key, String value) {
        String oldValue = getAppProperty(context, key, null);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // listener that reads the property sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
        // TextUtils.equals counts two nulls as equal, so writing the value already stored notifies
        // no one.
        if (!TextUtils.equals(oldValue, value)) {
            for (OnChangeListener listener : listeners) {
                listener.onChangedSSAppPropertyValue(context, key, oldValue, value);
            }
        }
    }

    public static boolean isPaidUser(Context context) {
        // Only text equal to "paid", ignoring case, counts; a missing key reads as "free", and any
        // other text gives false.
        return "paid".equalsIgnoreCase(getAppProperty(context, KEY_PAID_USER, "free"));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
