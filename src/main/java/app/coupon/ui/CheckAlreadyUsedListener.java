package app.coupon.ui;

import kr.co.sysavan.sscoupon.SSCouponWebView;

public abstract interface CheckAlreadyUsedListener {
    public abstract boolean onCheckAlreadyUsedResult(SSCouponWebView paramWebView, String paramCouponNumber, String paramItemID, String paramUserToken, String paramExtra);
}
