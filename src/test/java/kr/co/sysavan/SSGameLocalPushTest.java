/*
 * Checks that scheduling a local push through the game-facing static API ends up as an
 * AlarmManager alarm, and that the receiver turns a fired alarm into a notification. Times are
 * passed as yyyyMMddHHmmss strings, and entries whose time is past or does not parse never reach
 * the alarm list. Results are not asserted right after each call; the tests poll the shadow alarm
 * manager or the registered list with TestSupport.waitFor first.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.sysavan.jellyking.googlemarket.JellyKingApplication;
import kr.co.sysavan.sspush.SSLocalPush;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(application = JellyKingApplication.class)
public class SSGameLocalPushTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        // The shadow exposes the alarms that were set, with their trigger times and
        // PendingIntents.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SSGameLocalPush.setApplication(app);
    }

    /**
     * Formats now plus the given minutes in the 14-digit form the push API reads: 30 gives the
     * local time half an hour ahead, and negative values give past times. The 60000L literal keeps
     * the product in long arithmetic.
     */
    private static String inMinutes(int minutes) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    @Test
    public void aScheduledPushFiresAsANotification() {
        SSGameLocalPush.addLocalPush("hearts", inMinutes(30), "Your hearts are full", 1, "");
        TestSupport.waitFor(() -> alarms.getScheduledAlarms().size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // A 29-minute bound leaves room for the milliseconds the string format drops and the time
        // spent scheduling.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 29 * 60000L);

        // The alarm's PendingIntent holds the broadcast intent; passing it to a receiver instance
        // by hand plays the part of the alarm going off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new SSLocalPush().onReceive(app, fired);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("JellyKing", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your hearts are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("sspush_default", notification.getChannelId());
        // Once a push has fired it is no longer in the registered list.
        assertEquals(0, SSLocalPush.getRegisteredLocalPushes(app).size());
    }

    @Test
    public void pushesAreRemovedOneByOneOrAllAndPastTimesAreDropped() {
        // Of the six adds, only hearts, bonus and event end up scheduled: past is five minutes
        // ago, typo is not in the 14-digit form, and gift is removed right after it is added.
        SSGameLocalPush.addLocalPush("past", inMinutes(-5), "too late", 0, "");
        SSGameLocalPush.addLocalPush("typo", "2026-12-15 09:00", "no time", 0, "");
        SSGameLocalPush.addLocalPush("hearts", inMinutes(30), "hearts", 0, "");
        SSGameLocalPush.addLocalPush("bonus", inMinutes(60), "bonus", 0, "");
        // Removed as soon as it is added, so it never fires.
        SSGameLocalPush.addLocalPush("gift", inMinutes(45), "gift", 0, "");
        SSGameLocalPush.removeLocalPush("gift");
        SSGameLocalPush.addLocalPush("event", inMinutes(90), "event", 0, "");
        // This relies on the adds being handled in order: once event, the last add, is registered,
        // the count of three alarms is checked.
        TestSupport.waitFor(() -> SSLocalPush.getRegisteredLocalPushes(app).stream()
                .anyMatch(item -> item.reqcode == SSGameLocalPush.convertKeyToReqCode("event")));
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Removing one key cancels its alarm and drops it from the registered list, leaving bonus
        // and event.
        SSGameLocalPush.removeLocalPush("hearts");
        TestSupport.waitFor(() -> alarms.getScheduledAlarms().size() == 2);
        assertEquals(2, SSLocalPush.getRegisteredLocalPushes(app).size());

        // Removing all empties both the alarm list and the registered list.
        SSGameLocalPush.removeAllLocalPushes();
        TestSupport.waitFor(() -> alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, SSLocalPush.getRegisteredLocalPushes(app).size());
    }
}
