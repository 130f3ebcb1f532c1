/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
