/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback callback;

    /**
     * Only the callback is kept, whereas the SDK sends the token, path, parameters and method.
     */
    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.callback = callback;
    }

    /** The Graph API cannot be reached: the response carries no JSON, only the error. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onCompleted(new GraphResponse(null, new FacebookException(FacebookSdk.NOT_AVAILABLE))));
    }
}
