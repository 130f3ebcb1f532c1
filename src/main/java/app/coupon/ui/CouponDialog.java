/*
 * Shows the coupon web view in a full-screen translucent dialog built from a CouponRequestConfig.
 * onCreate inflates the layout and passes the config and a command listener to the web view. The
 * web view's close command and the back key both go through postDismiss, and every dismissal
 * reports onClose to the config's register listener.
 */
package app.coupon.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import kr.co.sysavan.sscoupon.SSCouponWebView;

public class CouponDialog
        extends Dialog
        implements DialogInterface.OnDismissListener {
    /**
     * Shared by all dialogs; dismissals are queued on it instead of running inside the caller.
     */
    public static Handler mainHandler = new Handler();
    public SSCouponWebView webView = null;
    public CouponRequestConfig config = null;
    /**
     * The web view's enable-back command toggles this; while it is false the back key is swallowed
     * and the dialog stays open.
     */
    public boolean backEnabled = true;

    public CouponDialog(Context context, CouponRequestConfig config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOnDismissListener(this);
        this.config = config;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.sscoupon_dlg);

        this.webView = findViewById(ResourceIds.ViewIds.coupon_webview);

        this.webView.initializeWebView(this.config, new SSCouponWebView.CommandListener() {
            public void onCommandClose() {
                CouponDialog.this.postDismiss();
            }

            public void onCommandEnableBackButton(boolean enable) {
                CouponDialog.this.backEnabled = enable;
            }
        });
    }

    public void onDismiss(DialogInterface dialog) {
        if ((this.config != null) && (this.config.registerListener != null)) {
            this.config.registerListener.onClose();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.backEnabled) {
                postDismiss();
            }
            // Back is consumed in both cases, so the default Dialog handling never closes the
            // dialog on its own.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void postDismiss() {
        mainHandler.post(new Runnable() {
            public void run() {
                CouponDialog.this.dismiss();
            }
        });
    }
}
