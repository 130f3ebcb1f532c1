/* Stand-in for Google Mobile Ads (no ad service here): see MobileAds. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty banner: a view of the banner's size that loads at once. */
public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The unit ID is not checked, whereas the SDK throws IllegalStateException when it is unset. A
     * successful load also reports an impression at once.
     */
    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        final LoadAdError error = MobileAds.loadResult();
        MobileAds.mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            if (error != null) {
                listener.onAdFailedToLoad(error);
            } else {
                listener.onAdLoaded();
                listener.onAdImpression();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (adSize.width * density), widthMeasureSpec),
                resolveSize((int) (adSize.height * density), heightMeasureSpec));
    }
}
