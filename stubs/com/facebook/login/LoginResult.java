/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    /**
     * The SDK exposes this through getAccessToken().
     */
    public final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
