/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** No Facebook screen is ever started, so no result is ever for Facebook. */
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
