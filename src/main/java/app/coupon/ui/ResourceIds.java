/*
 * Holds fixed integer resource IDs, grouped in nested classes by resource kind. CouponDialog
 * passes LayoutIds.sscoupon_dlg to setContentView and ViewIds.coupon_webview to findViewById, so
 * those values have to name resources that exist in the packaged app; otherwise the layout load or
 * the view lookup fails.
 */
package app.coupon.ui;

/**
 * Contains only static nested classes of constants; nothing here is created or computed at run
 * time.
 */
public final class ResourceIds {

    public static final class NetworkConfigIds {
        public static final int network_security_config = 0x7f0f0001;
    }

    /**
     * String resource IDs; each constant is an int handle, not the text itself, and must be
     * resolved through the app's resources.
     */
    public static final class StringIds {
        public static final int sscoupon_app_name = 0x7f0c0080;
        public static final int sspatcher_check_update = 0x7f0c0093;
        public static final int sspatcher_dlg_cancel = 0x7f0c0094;
        public static final int sspatcher_dlg_confirm = 0x7f0c0095;
        public static final int sspatcher_dlg_exit = 0x7f0c0096;
        public static final int sspatcher_dlg_retry = 0x7f0c0097;
        public static final int sspatcher_dlg_update = 0x7f0c0098;
        public static final int sspatcher_fatal_dlg_title = 0x7f0c0099;
        public static final int sspatcher_fatal_failed_to_connect_to_server = 0x7f0c009a;
        public static final int sspatcher_network_airplane = 0x7f0c009b;
        public static final int sspatcher_network_file_invalid = 0x7f0c009c;
        public static final int sspatcher_network_file_not_downloaded = 0x7f0c009d;
        public static final int sspatcher_network_not_available = 0x7f0c009e;
        public static final int sspatcher_network_timeout = 0x7f0c009f;
        public static final int sspatcher_notice_dlg_title = 0x7f0c00a0;
        public static final int sspatcher_patcher_updating_now = 0x7f0c00a1;
    }

    /**
     * sscoupon_dlg must inflate a layout that contains the view with ViewIds.coupon_webview,
     * because CouponDialog assigns that lookup to an SSCouponWebView field.
     */
    public static final class LayoutIds {
        public static final int sscoupon_dlg = 0x7f0a003e;
        public static final int sscoupon_error_connection = 0x7f0a003f;
        public static final int sscoupon_test_activity = 0x7f0a0040;
        public static final int sscoupon_webview = 0x7f0a0041;
    }

    /**
     * View IDs for findViewById. A value that matches no view in the inflated layout yields null,
     * and CouponDialog then fails when it calls initializeWebView.
     */
    public static final class ViewIds {
        public static final int btn_ok = 0x7f08004f;
        public static final int btn_retry = 0x7f080050;
        public static final int btn_test = 0x7f080051;
        public static final int cb_overviewmode = 0x7f080056;
        public static final int cb_overwriteuseragent = 0x7f080057;
        public static final int coupon_webview = 0x7f08006e;
        public static final int et_app_id = 0x7f08007c;
        public static final int et_coupon_code = 0x7f080080;
        public static final int et_device_id = 0x7f080081;
        public static final int et_partner = 0x7f080082;
        public static final int et_url = 0x7f080084;
        public static final int rl_loading_failed = 0x7f0800bb;
        public static final int rl_loading_now = 0x7f0800bc;
        public static final int spin_view = 0x7f0800d3;
        public static final int wv_main = 0x7f0800fc;
    }

    /**
     * Dimension, flag and drawable IDs follow the same rule: they are plain literals that must
     * stay in step with the packaged resources.
     */
    public static final class DimenIds {
        public static final int sscoupon_btn_ok = 0x7f070096;
        public static final int sscoupon_btn_retry = 0x7f070097;
        public static final int sscoupon_check_connection = 0x7f070098;
        public static final int sscoupon_frame = 0x7f070099;
        public static final int sscoupon_title = 0x7f07009a;
        public static final int sscoupon_title_text = 0x7f07009b;
    }

    public static final class FlagIds {
        public static final int sspatcher_ssipdp_use_check_signature = 0x7f040006;
        public static final int sspatcher_ssudid_use_external_force = 0x7f040007;
        public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040008;
    }

    public static final class DrawableIds {
        public static final int sscoupon_true_false = 0x7f020003;
    }
}
