/*
 * Stand-in for Google Mobile Ads (no ad service here). Every ad is empty: a load succeeds at once
 * and reports through the same callbacks the real SDK uses, on the main thread; a shown full-screen
 * ad opens and is dismissed at once, and a rewarded one grants an empty reward. A test may make
 * loads fail with setLoadFails.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean loadFails = false;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // Completion comes with an empty status, whereas the SDK's status maps each adapter to its
        // state.
        mainHandler.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** Test hook: loads fail with "no fill" (true) or succeed (false, the default). */
    public static synchronized void setLoadFails(boolean fails) {
        loadFails = fails;
    }

    /** The error of the next load, or null when it succeeds. */
    public static synchronized LoadAdError loadResult() {
        return loadFails ? new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.") : null;
    }
}
