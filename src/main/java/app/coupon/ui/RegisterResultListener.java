package app.coupon.ui;

import kr.co.sysavan.sscoupon.SSCouponWebView;

public abstract interface RegisterResultListener {
    public static final String ERROR_COUNT0 = "error_count0";
    public static final String ERROR_EXPIRED = "error_expired";
    public static final String ERROR_INVALID_COUPON = "error_invalidcoupon";
    public static final String ERROR_ALREADYUSED = "error_alreadyused";

    public abstract boolean onRegisterResultSuccess(SSCouponWebView paramWebView, CouponManager.Coupon paramCoupon, String paramExtra);

    public abstract boolean onRegisterResultFailed(SSCouponWebView paramWebView, String paramString1, String paramString2);

    public abstract void onClose();
}
