/*
 * Exercises remote push: subscribing the device on the push server, turning incoming FCM messages
 * into notifications, and sending the launcher badge count. A LocalGameServer in a temporary
 * folder receives the subscribe posts and serves the picture file, and its URL is put into the
 * static PUSH_SERVER_URL at the start of setUp. Subscription state lives in PushPreferences under
 * the device token and registered topics keys; the tests read these keys to tell when each
 * background step has finished.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import app.push.PushPreferences;
import app.push.SsPushSubscribeTask;
import kr.co.sysavan.jellyking.googlemarket.JellyKingApplication;
import kr.co.sysavan.sspush.SSPushService_FCM;
import server.LocalGameServer;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = JellyKingApplication.class)
public class SSGamePushTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private LocalGameServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so received() lists only this test's requests.
        server = new LocalGameServer(folder.newFolder()).start();
        // Static field, set before anything else in setUp so that subscribe requests made by the
        // app go to the local server.
        SsPushSubscribeTask.PUSH_SERVER_URL = server.url("/push");
        app = TestSupport.reset();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SSGamePush.setApplication(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<LocalGameServer.Request> subscriptions() {
        // Subscribe posts arrive under the CMS id path; the list grows by one for each register or
        // unregister.
        return server.received("/push/YOUR_CMS_ID/subscribe/");
    }

    private String topics() {
        return PushPreferences.getStringPref(app, "fcm_registered_topics");
    }

    @Test
    public void registerAndUnregisterReachThePushServer() {
        // The Application's push set-up already registered this device.
        TestSupport.waitFor(() -> subscriptions().size() == 1);
        // form holds the posted fields of the request.
        Map<String, String> first = subscriptions().get(0).form;
        assertEquals("fcm", first.get("method"));
        assertEquals("active", first.get("status"));
        String token = PushPreferences.getStringPref(app, "fcm_device_token");
        assertEquals(token, first.get("devicetoken"));
        // Registering also subscribes the device to a topic named after the package.
        assertTrue(topics().contains("ss_appid_" + app.getPackageName()));

        SSGamePush.unregisterPush();
        // Unregistering posts status uninstalled, clears the stored token and drops the package
        // topic; both the post and the cleared token are waited for before asserting.
        TestSupport.waitFor(() -> subscriptions().size() == 2 && PushPreferences.getStringPref(app, "fcm_device_token").isEmpty());
        assertEquals("uninstalled", subscriptions().get(1).form.get("status"));
        assertFalse(topics().contains("ss_appid_"));

        // Registering again posts active with the same token as the first registration.
        SSGamePush.registerPush();
        TestSupport.waitFor(() -> subscriptions().size() == 3 && topics().contains("ss_appid_"));
        assertEquals("active", subscriptions().get(2).form.get("status"));
        assertEquals(token, subscriptions().get(2).form.get("devicetoken"));
    }

    /**
     * Builds a RemoteMessage from a bundle holding a message id and the sspush_json payload and
     * hands it directly to a newly created FCM service, as a delivery would.
     */
    private void deliver(String messageId, JSONObject sspush) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", messageId);
        bundle.putString("sspush_json", sspush.toString());
        Robolectric.buildService(SSPushService_FCM.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void fcmMessagesBecomeNotificationsWithTheirPicture() throws Exception {
        // Without img_url the message becomes a big-text notification that is there at once.
        deliver("m1", new JSONObject().put("title", "Sale").put("msg", "Gems half price"));
        Notification text = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sale", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gems half price", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A 4 by 4 PNG written into the server root is served as /banner.png.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(server.getRoot(), "banner.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With img_url the picture is downloaded first, so the second notification appears later
        // and is waited for.
        deliver("m2", new JSONObject().put("title", "New stage").put("msg", "Play now").put("img_url", server.url("/banner.png")));
        TestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 2);
        Notification picture = null;
        // The test does not rely on notification order; the picture notification is found by its
        // title.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("New stage".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                picture = n;
            }
        }
        assertNotNull(picture.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Each notification keeps its own intent, so the first one can still be opened.
        assertNotSame(text.contentIntent, picture.contentIntent);

        // The same message id again is not shown twice.
        deliver("m2", new JSONObject().put("title", "New stage").put("msg", "Play now"));
        // The repeated id m2 leaves the count at two.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void badgeCountGoesToTheLauncher() {
        // The badge is sent as a broadcast, and the last broadcast sent is the one checked.
        SSGamePush.setBadgeCnt(3);
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        // The extras carry the count and the game activity's class name.
        assertEquals("kr.co.sysavan.jellyking.base.GameActivity", badge.getStringExtra("badge_count_class_name"));
    }
}
