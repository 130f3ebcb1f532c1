/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialog<GameRequestContent, GameRequestDialog.Result> {
    /**
     * The activity is unused, and nothing ever opens.
     */
    public GameRequestDialog(Activity activity) {
    }

    public static final class Result {
    }
}
