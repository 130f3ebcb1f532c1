/*
 * Checks the device helpers in the static utility class: the network type read from the shadow
 * ConnectivityManager, the app version, the device id, time arithmetic on yyyyMMddHHmmss strings,
 * and the intents for a web page and a support mail. The helpers read the application and activity
 * set in setUp, so the patcher, content proxy and utilities are all pointed at fresh objects
 * before each test.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SSGameUtilsTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SSGamePatcher.setApplication(app);
        SSGameContentProxy.setApplication(app);
        SSGameUtils.setApplication(app);
        SSGameUtils.setActivity(activity);
    }

    /**
     * Replaces the active network info with one of the given type, marked available and either
     * connected or disconnected.
     */
    private void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void deviceNetworkAndTimeInfo() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateWifi.ordinal(), SSGameUtils.getNetworkState());
        // No active network at all maps to the None state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(SSGameUtils.SSGameNetworkState.SSGameNetworkStateNone.ordinal(), SSGameUtils.getNetworkState());

        assertEquals("1.0", SSGameUtils.getAppVersion());
        // Two calls in a row return the same id.
        assertEquals(SSGameUtils.getUniqueDeviceId(), SSGameUtils.getUniqueDeviceId());
        // 3660 seconds is one hour and one minute, so 23:59:00 on the last day of 2023 becomes
        // 01:00:00 on the first day of 2024, crossing the year.
        assertEquals("20240101010000", SSGameUtils.getTimeWithDelta("20231231235900", 3660));
        // Input that does not parse gives the empty string.
        assertEquals("", SSGameUtils.getTimeWithDelta("not a time", 60));
        // The result is the second time minus the first: 00:00:00 less 00:01:30 is -90 seconds.
        assertEquals(-90, SSGameUtils.getElapsedTimeInSec("20240101000130", "20240101000000"));
        // An unparseable time gives 0.
        assertEquals(0, SSGameUtils.getElapsedTimeInSec("bad", "20240101000000"));
    }

    @Test
    public void openWebPageAndSupportMail() {
        SSGameUtils.openWebPage("https://example.com/notice");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/notice", view.getDataString());

        // Empty first two arguments still produce a mail; the body is the message, a blank line, a
        // dashed separator and then app details.
        assertTrue(SSGameUtils.sendCSEmail("", "", "help", true));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("cs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("JellyKing", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("help\n\n--------\nAppName: JellyKing\n"));
    }
}
