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
    public static Handler mainHandler = new Handler();
    public SSCouponWebView webView = null;
    public CouponRequestConfig config = null;
    public boolean backEnabled = true;

    public CouponDialog(Context paramContext, CouponRequestConfig paramConfig) {
        super(paramContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOnDismissListener(this);
        this.config = paramConfig;
    }

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        setContentView(ResourceIds.LayoutIds.sscoupon_dlg);

        this.webView = ((SSCouponWebView) findViewById(ResourceIds.ViewIds.coupon_webview));

        this.webView.initializeWebView(this.config, new SSCouponWebView.CommandListener() {
            public void onCommandClose() {
                CouponDialog.this.postDismiss();
            }

            public void onCommandEnableBackButton(boolean paramBoolean) {
                CouponDialog.this.backEnabled = paramBoolean;
            }
        });
    }

    public void onDismiss(DialogInterface paramDialogInterface) {
        if ((this.config != null) && (this.config.registerListener != null)) {
            this.config.registerListener.onClose();
        }
    }

    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        if (paramInt == 4) {
            if (this.backEnabled) {
                postDismiss();
            }
            return true;
        }
        return super.onKeyDown(paramInt, paramKeyEvent);
    }

    public void postDismiss() {
        mainHandler.post(new Runnable() {
            public void run() {
                CouponDialog.this.dismiss();
            }
        });
    }
}
