/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook.share.widget;

import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

/** A Facebook dialog: showing it ends at once with the not-available error. */
public abstract class FacebookDialog<CONTENT, RESULT> {
    private FacebookCallback<RESULT> callback;

    /**
     * The callbackManager is ignored, whereas the SDK reports dialog results through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        this.callback = callback;
    }

    public void show(CONTENT content) {
        final FacebookCallback<RESULT> registered = callback;
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(() -> registered.onError(new FacebookException(FacebookSdk.NOT_AVAILABLE)));
        }
    }
}
