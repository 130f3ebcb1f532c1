/*
 * Caches the test-mode flag read from SSInterProcessDataProvider: cachedActivated stays null until
 * isActivated first reads it, then is reused until clearCache resets it for a fresh read.
 */
package app.files;

import android.content.Context;

import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;

public class ActivationState {
    public static final String SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode";

    public static Boolean cachedActivated;

    public static void clearCache() {
        cachedActivated = null;
    }

    public static boolean isActivated(Context context) {
        if (cachedActivated == null) {
            cachedActivated = SSInterProcessDataProvider.isTestMode(context);
        }
        return cachedActivated;
    }
}
