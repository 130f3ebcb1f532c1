/*
 * Tests SSGameIServiceAPI's player, meta, event, counter and payment calls against a
 * LocalGameServer, with ServiceApiServer serving the service endpoints. Each request answers
 * asynchronously through the shadow callbacks, which are recorded as strings, and expect polls
 * until the wanted string appears. setUp clears the SSApi singleton, the local meta and the
 * recorded calls, starts the server, and calls startGame. startGame binds the activity and points
 * the API at the server, and it is reused after dropping SSApi to act as a restart.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.files.SSApi;
import server.LocalGameServer;
import server.ServiceApiServer;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SSGameIServiceAPITest.ShadowServiceAPI.class)
public class SSGameIServiceAPITest {
    /** Records what the native game would be told. */
    @Implements(SSGameIServiceAPI.class)
    public static class ShadowServiceAPI {
        /**
         * Copy-on-write, because callbacks come from request threads while expect polls from the
         * test thread.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * When set, the set-meta callback throws after recording, which checks how a failing game
         * callback is handled.
         */
        static volatile boolean throwing;

        @Implementation
        public static void onPlayerRegisterToRealm(boolean result, boolean isNew) {
            calls.add("register " + result + " " + isNew);
        }

        @Implementation
        public static void onPlayerSetMetaByKey(boolean result) {
            calls.add("setMeta " + result);
            if (throwing) {
                throw new IllegalStateException("game callback failed");
            }
        }

        @Implementation
        public static void onPlayerGetMetaByKey(boolean result, String info) {
            calls.add("getMeta " + result + " " + info);
        }

        @Implementation
        public static void onPlayerClearMetaByKey(boolean result, String key) {
            calls.add("clearMeta " + result + " " + key);
        }

        @Implementation
        public static void onEventList(boolean result, String list) {
            calls.add("eventList " + result + " " + list);
        }

        @Implementation
        public static void onEventApply(boolean result, int eventId, int count) {
            calls.add("eventApply " + result + " " + eventId + " " + count);
        }

        @Implementation
        public static void onCounter(boolean result, String key, int count) {
            calls.add("counter " + result + " " + key + " " + count);
        }

        @Implementation
        public static void onSendPaymentToKakao(boolean result) {
            calls.add("payment " + result);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalGameServer server;
    private ServiceApiServer api;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        SSApi.instance = null;
        ShadowServiceAPI.calls.clear();
        ShadowServiceAPI.throwing = false;
        SSGameIServiceAPI.clearLocalMeta();
        server = new LocalGameServer(folder.newFolder()).start();
        // ServiceApiServer registers its endpoints on the local server and keeps the state the
        // asserts read, such as meta and payments.
        api = new ServiceApiServer(server);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        startGame();
        SSGameIServiceAPI.setQueueMessage(Runnable::run);
    }

    private void startGame() {
        SSGameIServiceAPI.setActivity(activity);
        // Must run after every SSApi reset, because inst() then builds a new instance that has the
        // default base URL.
        SSApi.inst().baseUrl = server.url("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void expect(String call) {
        // Only presence is checked, so a matching string left from an earlier step passes at once.
        // Tests clear calls before repeating a result.
        TestSupport.waitFor(() -> ShadowServiceAPI.calls.contains(call));
    }

    private void register() {
        // A first registration must succeed and report a new player.
        SSGameIServiceAPI.playerRegisterToRealm("jelly");
        expect("register true true");
    }

    @Test
    public void registerSetReadClearMetaAndLogout() throws Exception {
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        register();
        assertTrue(SSGameIServiceAPI.isLoggedIn());
        assertEquals("player1", SSGameIServiceAPI.getPlayerName());
        // The server keys each player's meta by this public key.
        String publicKey = SSApi.inst().getPublicKey();

        SSGameIServiceAPI.playerSetMetaByKey("save", "stage3");
        expect("setMeta true");
        assertEquals("stage3", api.metaOf(publicKey, "save"));

        SSGameIServiceAPI.playerGetMetaByKey("save");
        // The meta comes back as a JSON object keyed by the meta key.
        expect("getMeta true {\"save\":\"stage3\"}");
        assertEquals("{\"save\":\"stage3\"}", SSGameIServiceAPI.playerGetLocalMetaByKey("save"));
        // playerGetLocalMetaByKey returns the plain JSON, but mInfo holds the value in another
        // form.
        assertNotEquals("{\"save\":\"stage3\"}", SSGameIServiceAPI.mInfo.get("save"));

        // The second argument is not sent as the key; it is echoed back in the callback.
        SSGameIServiceAPI.playerClearMetaByKey("save", "slot1");
        expect("clearMeta true slot1");
        assertNull(api.metaOf(publicKey, "save"));
        // The server refuses to clear a key that is no longer there.
        SSGameIServiceAPI.playerClearMetaByKey("save", "slot2");
        expect("clearMeta false slot2");

        // After a restart the stored keys are used again.
        SSApi.instance = null;
        startGame();
        ShadowServiceAPI.calls.clear();
        SSGameIServiceAPI.playerSetMetaByKey("save", "stage4");
        expect("setMeta true");
        assertEquals("stage4", api.metaOf(publicKey, "save"));
        SSGameIServiceAPI.playerRegisterToRealm("jelly");
        // Registering again after the restart reports the player as not new.
        expect("register true false");

        SSGameIServiceAPI.playerLogout();
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        // After logout the player name is empty instead of null.
        assertEquals("", SSGameIServiceAPI.getPlayerName());
    }

    @Test
    public void eventsAndCounter() {
        api.addEvent(7, "daily", false);
        register();

        TimeZone zone = TimeZone.getDefault();
        // GMT-05:00 is sent as tz_offset = -5 × 3600 = -18000 seconds. The default zone is
        // restored in finally so other tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            SSGameIServiceAPI.eventList(false);
            expect("eventList true [{\"event_id\":7,\"title\":\"daily\",\"allow_multiple\":false,\"applied_count\":0}]");
        } finally {
            TimeZone.setDefault(zone);
        }
        // server.received keeps each request's form fields so the sent offset can be read.
        assertEquals("-18000", server.received("/event/").get(0).form.get("tz_offset"));
        SSGameIServiceAPI.eventApply(7);
        expect("eventApply true 7 1");
        // Cleared so the following expect cannot be satisfied by the earlier list result.
        ShadowServiceAPI.calls.clear();
        SSGameIServiceAPI.eventList(false);
        // Once applied, event 7, which does not allow multiple applies, no longer appears in the
        // list.
        expect("eventList true []");

        SSGameIServiceAPI.counter("hearts", true);
        // counter with true adds one each time: 1, then 2.
        expect("counter true hearts 1");
        SSGameIServiceAPI.counter("hearts", true);
        expect("counter true hearts 2");
        // Cleared because "counter true hearts 2" is already recorded and would satisfy expect at
        // once.
        ShadowServiceAPI.calls.clear();
        SSGameIServiceAPI.counter("hearts", false);
        // counter with false reads the count without adding to it, so it stays 2.
        expect("counter true hearts 2");
    }

    @Test
    public void aRefusedRequestFailsAndPaymentsKeepCurrencyAndCountryApart() {
        // A register reply without keys stores nothing.
        server.setEndpoint("/player/register/", r -> "{\"success\":false}");
        SSGameIServiceAPI.playerRegisterToRealm("jelly");
        expect("register false false");
        assertFalse(SSGameIServiceAPI.isLoggedIn());
        // Building a new ServiceApiServer on the same server puts back the normal register
        // endpoint that the override replaced.
        api = new ServiceApiServer(server);

        register();
        // A game callback that throws on success is not answered again with a failure.
        ShadowServiceAPI.throwing = true;
        SSGameIServiceAPI.playerSetMetaByKey("save", "stage2");
        // The callback threw after a successful set; the single "setMeta false" counted below
        // shows no failure was reported for it.
        expect("setMeta true");
        ShadowServiceAPI.throwing = false;
        // From here the set-meta endpoint fails, so the next set must report false exactly once.
        server.setFailing("/player/set_meta/", true);
        SSGameIServiceAPI.playerSetMetaByKey("save", "stage3");
        expect("setMeta false");
        assertEquals(1, ShadowServiceAPI.calls.stream().filter("setMeta false"::equals).count());

        // The last two arguments must reach the server as country_iso "KR" and currency "KRW", not
        // swapped.
        SSGameIServiceAPI.sendPaymentToKakao("k1", "client", "android", "os", "1200", "KR", "KRW");
        expect("payment true");
        Map<String, String> payment = api.payments.get(0);
        assertEquals("KRW", payment.get("currency"));
        assertEquals("KR", payment.get("country_iso"));
    }
}
