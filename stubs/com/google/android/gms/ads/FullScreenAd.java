/* Stand-in for Google Mobile Ads (no ad service here): see MobileAds. */
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;

/** An empty full-screen ad: once shown it opens and is dismissed at once. Each ad shows once. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;
    private boolean shown = false;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    protected void showAd(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final FullScreenContentCallback registered = callback;
        final boolean again = shown;
        shown = true;
        MobileAds.mainHandler.post(() -> {
            if (registered == null) {
                return;
            }
            if (again) {
                registered.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                return;
            }
            registered.onAdShowedFullScreenContent();
            if (rewardListener != null) {
                // The SDK grants the reward set for the ad unit, but here the reward is always an
                // empty type with amount 0.
                rewardListener.onUserEarnedReward(new RewardItem("", 0));
            }
            registered.onAdDismissedFullScreenContent();
        });
    }
}
