/*
 * Callback, held by CouponRequestConfig, that receives a coupon's already-used check result along
 * with its web view.
 */
package app.coupon.ui;

import kr.co.sysavan.sscoupon.SSCouponWebView;

public abstract interface CheckAlreadyUsedListener {
    public abstract boolean onCheckAlreadyUsedResult(SSCouponWebView webView, String couponNumber, String itemID, String userToken, String extra);
}
