package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.coupon.ui.CouponDialog;
import app.coupon.ui.CouponManager;
import app.coupon.ui.CouponRequestConfig;
import app.files.AppContext;
import app.files.SSApi;
import kr.co.sysavan.sscoupon.SSCouponActivity;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameCouponTest.ShadowCoupon.class)
public class SSGameCouponTest {
    /** Records what the native game would be told. */
    @Implements(SSGameCoupon.class)
    public static class ShadowCoupon {
        /**
         * Each registration is stored as "<success> <item id>" for exact comparison.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();

        @Implementation
        public static void onSSGameCouponRegister(boolean isSuccess, String coupon) {
            calls.add(isSuccess + " " + coupon);
        }
    }

    private CouponDialog dialog;
    private WebView webView;

    @Before
    public void setUp() {
        TestSupport.reset();
        // A real WebView allows the cookie manager as it starts; Robolectric's does not.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        ShadowCoupon.calls.clear();
        SSApi.instance = null;
        CouponManager.sharedConfig = AppContext.sharedInstance();
        // needsSync makes CouponManager reload its coupons before they are next used.
        CouponManager.needsSync = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CouponManager.initialize(activity, "jellyking_android_googlemarket", "jellyking");
        SSGameCoupon.setActivity(activity);
        SSGameCoupon.setQueueMessage(Runnable::run);

        // "+32400" is expected in tz_offset unchanged, and the pair "grade", "3" is expected as
        // the JSON condition {"grade":"3"}.
        SSGameCoupon.showRegisterPageWithTimeZone("", "+32400", "grade", "3");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (CouponDialog) ShadowDialog.getLatestDialog();
        webView = dialog.webView.webView;
    }

    /**
     * Sends the command as the page would, then idles the main looper so any work it posted
     * finishes before the asserts.
     */
    private void pageCommand(String command) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sscoupon://?" + command);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDialogOpensOnTheConfiguredPageAndRegistersACoupon() {
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("coupon.example", page.getHost());
        assertEquals("examplepublisher", page.getQueryParameter("partner"));
        assertEquals("jellyking_android_googlemarket", page.getQueryParameter("app_id"));
        assertEquals("+32400", page.getQueryParameter("tz_offset"));
        assertEquals("{\"grade\":\"3\"}", page.getQueryParameter("condition"));
        // Only checks that some device id of more than four characters was added.
        assertTrue(page.getQueryParameter("device_id").length() > 4);

        // A double tap registers once, and the repeat loads nothing.
        pageCommand("action=register&status=success&coupon_code=abcd-1234&item_id=gem10&next_url=https%3A%2F%2Fcoupon.example%2Fdone");
        // The same command sent again must not call the game a second time or load a page.
        pageCommand("action=register&status=success&coupon_code=abcd-1234&item_id=gem10&next_url=https%3A%2F%2Fcoupon.example%2Fdone");
        assertEquals(List.of("true gem10"), ShadowCoupon.calls);
        assertEquals("https://coupon.example/done", shadowOf(webView).getLastLoadedUrl());
        // The lookup ignores case and separators: "ABCD 1234" finds the code registered as
        // "abcd-1234".
        assertEquals("gem10", CouponManager.getCoupon("ABCD 1234").itemID);
        // Stored encrypted.
        assertFalse(TestSupport.allPreferences("sscoupondb").contains("gem10"));

        // Read back after a restart.
        CouponManager.coupons.clear();
        CouponManager.needsSync = true;
        assertTrue(CouponManager.hasCoupon("ABCD1234"));
    }

    @Test
    public void aUsedCouponAFailureAndAClose() {
        pageCommand("action=register&status=success&coupon_code=USED1&item_id=gem10&next_url=https%3A%2F%2Fcoupon.example%2Fdone");
        // check_alreadyused loads yes_next_url when the code is registered; "used1" matches
        // "USED1" despite the case difference.
        pageCommand("action=check_alreadyused&coupon_code=used1&yes_next_url=https%3A%2F%2Fcoupon.example%2Fused&no_next_url=https%3A%2F%2Fcoupon.example%2Fnew");
        assertEquals("https://coupon.example/used", shadowOf(webView).getLastLoadedUrl());
        // An unregistered code loads no_next_url.
        pageCommand("action=check_alreadyused&coupon_code=other&yes_next_url=https%3A%2F%2Fcoupon.example%2Fused&no_next_url=https%3A%2F%2Fcoupon.example%2Fnew");
        assertEquals("https://coupon.example/new", shadowOf(webView).getLastLoadedUrl());

        pageCommand("action=register&status=error_alreadyused&next_url=https%3A%2F%2Fcoupon.example%2Fsorry");
        // Index 1 because the USED1 registration came first. A failed register reports false with
        // an empty item id.
        assertEquals("false ", ShadowCoupon.calls.get(1));

        // In the dialog, the close command dismisses it.
        pageCommand("action=close");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theCouponActivityOpensOnItsConfigAndClosesOnTheCommand() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 7 starts the activity for a result, and its intent is used to build
        // SSCouponActivity below.
        CouponManager.startSSCouponActivity(game, 7, new CouponRequestConfig().setCouponNumber("ABCD1234"));
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        SSCouponActivity coupon = Robolectric.buildActivity(SSCouponActivity.class, started).setup().get();
        WebView page = coupon.webView.webView;
        // The coupon number from the request config is expected in the coupon_code query
        // parameter.
        assertEquals("ABCD1234", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("coupon_code"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sscoupon://?action=close");
        // In the activity, the close command finishes it.
        assertTrue(coupon.isFinishing());
    }
}
