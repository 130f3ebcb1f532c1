/*
 * Stand-in for the Facebook SDK 4 (Facebook sign-in, sharing and the Graph API are not available
 * here). The SDK starts; the current access token is whatever was last set (a test may set one);
 * every login, dialog and Graph request ends with a FacebookException saying the service is not
 * available, reported through the callbacks the app registered.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static final String NOT_AVAILABLE = "Facebook is not available on this device";

    /**
     * Empty, whereas the SDK reads the app ID and initializes itself here.
     */
    public static void sdkInitialize(Context context) {
    }
}
