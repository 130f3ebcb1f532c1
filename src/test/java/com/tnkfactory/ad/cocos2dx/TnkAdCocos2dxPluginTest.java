/*
 * Drives the plugin's static calls with shadows that record, instead of sending, every message to
 * the native game and every point result. Each test then idles the main looper and compares the
 * recorded sequences. A message is recorded as its code, handle id and argument, joined with
 * slashes. TnkSession is switched between loading and failing ads, and the calls it receives are
 * checked through its reported list.
 */
package com.tnkfactory.ad.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tnkfactory.ad.TnkSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.sysavan.SSGameTNKAd;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TnkAdCocos2dxPluginTest.ShadowPlugin.class, TnkAdCocos2dxPluginTest.ShadowTNKAd.class})
public class TnkAdCocos2dxPluginTest {
    /** Records what the native game would be told. */
    @Implements(TnkAdCocos2dxPlugin.class)
    public static class ShadowPlugin {
        /**
         * Static and shared by both tests, so setUp clears it. A CopyOnWriteArrayList accepts adds
         * from callback threads while the test reads it.
         */
        static final List<String> messages = new CopyOnWriteArrayList<>();

        @Implementation
        public static void sendMessage(int msg, int handleId, String arg) {
            messages.add(msg + "/" + handleId + "/" + arg);
        }
    }

    @Implements(SSGameTNKAd.class)
    public static class ShadowTNKAd {
        static final List<String> points = new CopyOnWriteArrayList<>();

        @Implementation
        public static void onSSReturnQueryPoint(int point, int offerPoint) {
            points.add(point + "/" + offerPoint);
        }
    }

    @Before
    public void setUp() {
        ShadowPlugin.messages.clear();
        TnkSession.reported.clear();
        TnkSession.setLoadFails(false);
        // Each test starts with a freshly resumed activity, and ads load unless the test changes
        // that.
        TnkAdCocos2dxPlugin.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private List<String> run() {
        // Runs every Runnable posted to the main looper so the plugin's posted work has finished.
        // The list returned is the live one, not a copy.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowPlugin.messages;
    }

    @Test
    public void adsOpenAndCloseThroughTheListeners() {
        TnkAdCocos2dxPlugin.prepareInterstitialAd("stage_end", 7);
        // Preparing alone yields one message for handle 7, and the ad is not yet visible.
        assertEquals(List.of("3/7/"), run());
        assertFalse(TnkAdCocos2dxPlugin.isInterstitialAdVisible());
        TnkAdCocos2dxPlugin.showInterstitialAd("stage_end");
        // The list keeps earlier messages, so showing adds two after the prepare message.
        assertEquals(List.of("3/7/", "4/7/", "1/7/1"), run());

        ShadowPlugin.messages.clear();
        TnkAdCocos2dxPlugin.prepareVideoAd("reward", 8);
        // Idles so that the video has loaded before hasVideoAd is asked.
        run();
        assertTrue(TnkAdCocos2dxPlugin.hasVideoAd("reward"));
        TnkAdCocos2dxPlugin.showVideoAd("reward");
        assertEquals(List.of("3/8/", "4/8/", "5/8/1", "1/8/2"), run());

        ShadowPlugin.messages.clear();
        TnkAdCocos2dxPlugin.popupAdList("Free gems", 9);
        TnkAdCocos2dxPlugin.popupMoreApps("More games", 10);
        // Both popups are posted before the single idle, and their messages come out in call
        // order.
        assertEquals(List.of("4/9/", "1/9/3", "4/10/", "1/10/3"), run());

        // A video that fails to load.
        ShadowPlugin.messages.clear();
        TnkSession.setLoadFails(true);
        TnkAdCocos2dxPlugin.prepareVideoAd("other", 11);
        // With loading set to fail, preparing yields a single message, unlike the earlier prepare
        // message, and no video becomes available.
        assertEquals(List.of("2/11/2"), run());
        assertFalse(TnkAdCocos2dxPlugin.hasVideoAd("other"));
    }

    @Test
    public void pointsPurchasesAndReportsComeBack() {
        TnkAdCocos2dxPlugin.queryPoint(1);
        TnkAdCocos2dxPlugin.purchaseItem(100, "gem", 2);
        TnkAdCocos2dxPlugin.queryPublishState(3);
        // The three queries answer in call order, each tagged with its own handle.
        assertEquals(List.of("11/1/0", "12/2/0,-1", "13/3/0"), run());

        TnkAdCocos2dxPlugin.applicationStarted();
        TnkAdCocos2dxPlugin.actionCompleted("tutorial");
        TnkAdCocos2dxPlugin.buyCompleted("gem");
        TnkAdCocos2dxPlugin.setUserName("jelly");
        run();
        assertEquals(List.of("applicationStarted", "actionCompleted:tutorial", "buyCompleted:gem", "userName:jelly"), TnkSession.reported);

        // A queue that runs each Runnable at once on the caller makes the point result reach the
        // shadow without idling the looper.
        SSGameTNKAd.setQueueMessage(Runnable::run);
        SSGameTNKAd.queryPoint(300, 20);
        assertEquals(List.of("300/20"), ShadowTNKAd.points);
    }
}
