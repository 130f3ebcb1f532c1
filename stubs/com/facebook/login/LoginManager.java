/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callbackManager is ignored, whereas the SDK delivers login results through its
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> registered = callback;
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(() -> registered.onError(new FacebookException(FacebookSdk.NOT_AVAILABLE)));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
