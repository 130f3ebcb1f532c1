/* Stand-in for Google Mobile Ads (no ad service here): see MobileAds. */
package com.google.android.gms.ads;

/**
 * This lacks the SDK's onAdClicked and onAdImpression.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
