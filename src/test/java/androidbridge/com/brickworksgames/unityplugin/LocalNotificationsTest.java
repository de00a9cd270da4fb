/*
 * Drives local notifications from start to finish. AndroidInterface creates a channel and
 * schedules alarms, the shadowed AlarmManager fires one, the notification gets posted, and its tap
 * intent starts a DarkPlayerActivity that reports the id. setUp builds the activity and fetches
 * the alarm shadow and the NotificationManager that every check reads. A second test expects id 0
 * and an unknown icon name to be refused.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import game.rpg.action.cyber.R;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private DarkPlayerActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DarkPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void scheduledNotificationFiresAndOpensTheGame() {
        assertTrue(AndroidInterface.CreateChannel(activity, "events", "Events", "Raid reminders", null));
        assertEquals("Raid reminders", notifications.getNotificationChannel("events").getDescription());

        long before = System.currentTimeMillis();
        // Delays are in seconds: 60 becomes a trigger 60_000 ms after the current wall-clock time,
        // which the before and after values bracket.
        assertTrue(AndroidInterface.ScheduleNotification(activity, 7, "events", "Raid", "Boss is up", null, "ic_notify", 60));
        assertTrue(AndroidInterface.ScheduleNotification(activity, 8, "events", "Shop", "New gear", null, null, 3600));
        long after = System.currentTimeMillis();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Two distinct ids give two alarms; neither replaces the other.
        assertEquals(2, scheduled.size());
        assertAlarmAt(scheduled.get(0), before + 60_000, after + 60_000);
        assertAlarmAt(scheduled.get(1), before + 3_600_000, after + 3_600_000);

        // Cancelling id 8 must remove only its own alarm and leave id 7's in place.
        assertTrue(AndroidInterface.CancelNotification(activity, 8));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The device's clock reaches the alarm: NotificationReceiver posts the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast from the fired alarm waits on the main looper; idling runs it, so the
        // notification is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Raid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boss is up", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("events", notification.getChannelId());
        // The icon name given when scheduling carries through to the small icon.
        assertEquals(R.drawable.ic_notify, notification.getSmallIcon().getResId());
        // Only the vibrate bit of defaults is checked, so other default flags may also be set.
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);

        // Tapping it opens the game, which reads the notification's id.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        DarkPlayerActivity opened = Robolectric.buildActivity(DarkPlayerActivity.class, tap).setup().get();
        assertEquals(7, opened.GetLaunchNotificationID());
        // The first activity was launched without a notification and keeps -1, so the id is read
        // per activity from its own intent.
        assertEquals(-1, activity.GetLaunchNotificationID());

        AndroidInterface.ClearAllNotifications(activity);
        // Clearing removes every posted notification and leaves the shadow empty.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void idsBelowOneAndMissingIconsAreRefused() {
        // Id 0 is refused both for scheduling and for cancelling, and no alarm is set.
        assertFalse(AndroidInterface.ScheduleNotification(activity, 0, "events", "t", "b", null, null, 10));
        assertFalse(AndroidInterface.CancelNotification(activity, 0));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // An unknown icon name resolves to 0, where a null name falls back to the app icon.
        assertEquals(0, AndroidInterface.getIconID(activity, "no_such_icon"));
    }

    private static void assertAlarmAt(ShadowAlarmManager.ScheduledAlarm alarm, long from, long to) {
        // RTC_WAKEUP: the trigger is a wall-clock time, and the device wakes for it.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= from && alarm.getTriggerAtMs() <= to);
    }
}
