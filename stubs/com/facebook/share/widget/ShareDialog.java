/* Stand-in for the Facebook SDK 4 (Facebook sign-in and sharing are not available here): see FacebookSdk. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialog<ShareLinkContent, Sharer.Result> {
    /**
     * The activity is unused, and nothing ever opens.
     */
    public ShareDialog(Activity activity) {
    }
}
