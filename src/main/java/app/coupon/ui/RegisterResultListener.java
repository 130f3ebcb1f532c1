/*
 * Callback interface on CouponRequestConfig for coupon registration results. CouponDialog calls
 * onClose whenever the dialog is dismissed, and the four constants are fixed status strings.
 */
package app.coupon.ui;

import kr.co.sysavan.sscoupon.SSCouponWebView;

public abstract interface RegisterResultListener {
    public static final String ERROR_COUNT0 = "error_count0";
    public static final String ERROR_EXPIRED = "error_expired";
    public static final String ERROR_INVALID_COUPON = "error_invalidcoupon";
    public static final String ERROR_ALREADYUSED = "error_alreadyused";

    public abstract boolean onRegisterResultSuccess(SSCouponWebView webView, CouponManager.Coupon coupon, String extra);

    public abstract boolean onRegisterResultFailed(SSCouponWebView webView, String status, String extra);

    public abstract void onClose();
}
