package androidbridge.com.brickworksgames.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the host's part, and no more: the device starts the process and the launcher activity,
 * the game's Unity code calls AndroidInterface. Not part of the test run; see the README.
 * mvn -q test -Dtest=UnityHostExample -Dpush.url=http://127.0.0.1:8765/push
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Process start: Robolectric creates no manifest providers, the device does.
        Context app = RuntimeEnvironment.getApplication();
        // The authority must be the one the manifest gives androidx.startup: the package name plus
        // ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, as the launcher would.
        DarkPlayerActivity activity = Robolectric.buildActivity(DarkPlayerActivity.class, launch).setup().get();
        print("activity running", DarkPlayerActivity.currentActivity.getLocalClassName());

        print("getSDKInt", AndroidInterface.getSDKInt());
        print("GetVersionCode", AndroidInterface.GetVersionCode(activity));
        print("CreateChannel", AndroidInterface.CreateChannel(activity, "game", "Game", "Game events", null));
        print("ScheduleNotification", AndroidInterface.ScheduleNotification(activity, 3, "game", "Energy", "Your energy is full", null, null, 30));

        // The device's clock reaches the alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the alarm that ScheduleNotification set at once, without waiting out its delay.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Runs the work the alarm posted to the main thread, so its notification is posted before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        printNotifications(notifications);

        // The default is the same URL as the command in the class comment.
        String url = System.getProperty("push.url", "http://127.0.0.1:8765/push");
        print("ScheduleServerNotifications " + url, AndroidInterface.ScheduleServerNotifications(activity, "game", url, null, "en", null, "device-1", "player-1", 900, false));
        // PushWorker runs at once; WorkManager hands its work to the main thread.
        for (int i = 0; i < 200 && notifications.getActiveNotifications().length < 3; i++) {
            // Waits at most 200 × 25 ms = 5 s, and stops early once three notifications are
            // active; each pass runs the main-thread work WorkManager has handed over.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        printNotifications(notifications);
    }

    private static void print(String call, Object result) {
        System.out.println("[host] " + call + " -> " + result);
    }

    private static void printNotifications(NotificationManager manager) {
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A notification without a title or text prints "null" there, as string concatenation
            // does.
            print("posted " + posted.getId(), n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
