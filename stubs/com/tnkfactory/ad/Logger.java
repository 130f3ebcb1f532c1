/* Stand-in for the TNK ad SDK's Logger (the ad SDK is not available here): debug lines go to logcat. */
package com.tnkfactory.ad;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("tnkad", message);
    }
}
