/*
 * Checks ShareHelper's image sharing under Robolectric, with its native result callback replaced
 * by a shadow that only counts calls, so no native game library is needed. The test gives
 * ShareHelper a real Robolectric activity and a message queue that runs each task at once. It then
 * registers a fake Instagram share activity in the shadow package manager. Finally it shares an
 * image and inspects both the started intent and the callback count.
 */
package kr.co.sysavan.jellyking.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareHelperTest.ShadowShareHelper.class)
public class ShareHelperTest {
    /** Records what the native game would be told. */
    @Implements(ShareHelper.class)
    public static class ShadowShareHelper {
        /**
         * Static, so its value carries across tests that run in the same class loader; the test
         * sets it to zero before sharing so that only this share is counted.
         */
        static int results = 0;

        @Implementation
        public static void nativeOnShareImageResult(int result) {
            results++;
        }
    }

    @Test
    public void sharesAnImageWithAnInstalledTarget() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper.setActivity(activity);
        // Runnable::run makes queued work run on the calling thread, so the started intent and the
        // result count are visible as soon as shareImage returns.
        ShareHelper.setQueueMessage(Runnable::run);
        ShadowShareHelper.results = 0;

        // Asked before the fake target exists; the later true result shows that checkShareTarget
        // depends on what the package manager holds.
        assertFalse(ShareHelper.checkShareTarget(ShareHelper.TARGET_INSTAGRAM));
        ComponentName component = new ComponentName("com.instagram.android", "com.instagram.android.Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        // The filter matches ACTION_SEND with the default category and a png type, and with it in
        // place checkShareTarget reports the target as available.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        assertTrue(ShareHelper.checkShareTarget(ShareHelper.TARGET_INSTAGRAM));

        ShareHelper.shareImage(ShareHelper.TARGET_INSTAGRAM, "/sdcard/shot.png", "My score");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("My score", share.getStringExtra(Intent.EXTRA_TEXT));
        // The plain path /sdcard/shot.png is expected to arrive as a file: URI in the stream
        // extra.
        assertEquals(Uri.parse("file:///sdcard/shot.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // One share leads to exactly one reported result.
        assertEquals(1, ShadowShareHelper.results);
    }
}
