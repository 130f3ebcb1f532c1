/*
 * Keeps one static Application reference, set through setApp, and offers small helpers around it:
 * a test for empty strings, a stack trace as text, and a check for television UI mode. getApp
 * returns null until setApp runs.
 */
package app.launch;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Holds the Application that the bridges hand over, for the launcher, contact and preference
 * helpers that have no context of their own.
 */
public class AppContext {
    public static Application mApp = null;

    public static void setApp(Application app) {
        mApp = app;
    }

    public static Application getApp() {
        return mApp;
    }

    public static boolean isEmptyString(String str) {
        // Only null or zero length counts as empty; a string of spaces does not.
        return str == null || str.length() == 0;
    }

    public static String makeStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * True when the device runs in television UI mode.
     */
    public static boolean isAndroidTVMode() {
        // mApp is used directly, so setApp must have run before this is called.
        UiModeManager uiModeManager = (UiModeManager) mApp.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
