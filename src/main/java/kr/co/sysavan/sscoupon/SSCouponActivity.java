/*
 * Shows the coupon dialog layout and hands its embedded SSCouponWebView a request config read from
 * the launching intent. The web view's close command ends the activity, and its back-button
 * command is ignored.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.coupon.ui.CouponRequestConfig;
import app.coupon.ui.ResourceIds.LayoutIds;
import app.coupon.ui.ResourceIds.ViewIds;

import org.json.JSONObject;

public class SSCouponActivity extends Activity {

    public SSCouponWebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutIds.sscoupon_dlg);

        CouponRequestConfig config = new CouponRequestConfig();

        // If the "config" extra is missing or is not valid JSON, the error is only logged and the
        // web view starts with the config as constructed.
        try {
            JSONObject json = new JSONObject(getIntent().getStringExtra("config"));
            config.put(json);
        } catch (Exception e) {
            Log.e("sscoupon", "", e);
        }

        webView = this.findViewById(ViewIds.coupon_webview);
        // This must run after setContentView, because findViewById needs the inflated
        // coupon_webview to exist.
        webView.initializeWebView(config, new SSCouponWebView.CommandListener() {

            @Override
            public void onCommandEnableBackButton(boolean enable) {
            }

            @Override
            public void onCommandClose() {
                finish();
            }
        });
    }

}
