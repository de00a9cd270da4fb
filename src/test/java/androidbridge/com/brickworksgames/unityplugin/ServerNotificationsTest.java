/*
 * Tests the notifications fed by a server. A local HttpServer on a free loopback port plays the
 * push endpoint: it records each query string and answers with whatever JSON the test put in body.
 * ScheduleServerNotifications must enqueue one WorkManager job tagged PUSH_WORKER that fetches the
 * array and posts each entry. PushNotificationService is also started directly with intent extras
 * to cover quiet hours, malformed entries and an unknown activity class. Each test reads its
 * results from the NotificationManager shadow and the recorded queries.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import game.rpg.action.cyber.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerNotificationsTest {
    private HttpServer server;
    private String url;
    /**
     * The handler runs on the server's threads, so queries is a concurrent list and body is
     * volatile so that those threads see it.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile String body;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; url is then built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // body must be set before any request arrives; every test that expects a fetch assigns
            // it first.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
        activity = Robolectric.buildActivity(DarkPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops at once so that the port is freed for the next test.
        server.stop(0);
    }

    @Test
    public void periodicWorkerFetchesAndPostsServerNotifications() throws Exception {
        // What the device does at process start: the manifest's provider initializes WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "game.rpg.action.cyber.androidx-startup");
        body = "[{\"id\":1,\"title\":\"Raid\",\"message\":\"Boss is up\"},{\"id\":2,\"title\":\"Shop\",\"message\":\"New gear\"}]";

        // dev-1, user-1 and en are expected back in the server's query string.
        assertTrue(AndroidInterface.ScheduleServerNotifications(activity, "news", url, null, "en", null, "dev-1", "user-1", 900, false));

        // Exactly one job carries the tag after scheduling.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosByTag("PUSH_WORKER").get().size());
        ShadowNotificationManager notifications = awaitNotifications(2);
        // One request only, with its parameters in the order device_id, user_id, lang.
        assertEquals(List.of("device_id=dev-1&user_id=user-1&lang=en"), queries);
        // Posted ids are the server id plus 1000, so id 1 becomes 1001.
        assertPosted(notifications, 1001, "Raid", "Boss is up");
        assertPosted(notifications, 1002, "Shop", "New gear");
    }

    @Test
    public void emptyDeviceIdOrUrlSchedulesNothing() {
        // An empty device id or an empty url makes the call return false.
        assertFalse(AndroidInterface.ScheduleServerNotifications(activity, "news", url, null, "en", null, "", "user-1", 900, false));
        assertFalse(AndroidInterface.ScheduleServerNotifications(activity, "news", "", null, "en", null, "dev-1", "user-1", 900, false));
        // No alarm and no recorded request: nothing was scheduled or fetched.
        assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(queries.isEmpty());
    }

    @Test
    public void serviceStartedWithTheExtrasPostsWellFormedEntriesOutsideTheNight() throws Exception {
        // The middle entry has a non-numeric id and no message; it must be skipped while the
        // entries around it are still posted.
        body = "[{\"id\":5,\"title\":\"Event\",\"message\":\"Starts now\"},{\"id\":\"x\",\"title\":\"Bad\"},{\"id\":6,\"title\":\"Gift\",\"message\":\"Claim it\"}]";
        TimeZone saved = TimeZone.getDefault();
        try {
            // A zone where it is now about 03:00, within the quiet hours.
            int shift = Math.floorMod(3 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
            // Shifts above 12 are made negative so the offset stays within ±12 hours; 20, for
            // example, becomes UTC-4.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(shift > 12 ? shift - 24 : shift)));

            // This first start asks to exclude the night, so at 03:00 it must fetch nothing: the
            // only recorded query is dev-2's.
            ServiceController<PushNotificationService> service = Robolectric.buildService(PushNotificationService.class, serviceIntent("night", true)).create();
            service.startCommand(0, 1);
            // withIntent swaps in the second intent, as a new start command would deliver it.
            service.withIntent(serviceIntent("dev-2", false)).startCommand(0, 2);
            // The service runs in the foreground with a notification that uses the ic_notify icon.
            assertEquals(R.drawable.ic_notify, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

            // Three notifications: the foreground one plus the two posted entries.
            ShadowNotificationManager notifications = awaitNotifications(3);
            assertEquals(List.of("device_id=dev-2&user_id=user-2&lang=de"), queries);
            assertPosted(notifications, 1005, "Event", "Starts now");
            // Ids 1005 and 1006 show that the skipped middle entry did not shift the ids of the
            // others.
            assertPosted(notifications, 1006, "Gift", "Claim it");
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void unknownActivityClassPostsNothingAndTheServiceStillEndsItsRun() throws Exception {
        body = "[{\"id\":7,\"title\":\"Raid\",\"message\":\"Boss is up\"}]";
        // Names an activity class that cannot be loaded, so no tap intent can be built.
        Intent intent = serviceIntent("dev-3", false).putExtra(PushNotificationService.ACTIVITY, "no.such.Activity");
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class, intent).create().startCommand(0, 1).get();

        // Polls up to 200 times at 25 ms, about five seconds, for the service to stop itself after
        // its background fetch.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        // Even with nothing posted, the service must stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("device_id=dev-3&user_id=user-2&lang=de"), queries);
        // Only the service's own placeholder stands; no empty notification was handed on for 1007.
        assertEquals(1, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * Builds the start intent the service reads. Only the device id and the night flag change
     * between tests, and the activity extra names DarkPlayerActivity as the screen a tap opens.
     */
    private Intent serviceIntent(String deviceId, boolean excludeNight) {
        return new Intent(activity, PushNotificationService.class)
                .putExtra(PushNotificationService.URL, url)
                .putExtra(PushNotificationService.DEVICE_ID, deviceId)
                .putExtra(PushNotificationService.USER_ID, "user-2")
                .putExtra(PushNotificationService.LANG_CODE, "de")
                .putExtra(PushNotificationService.CHANNEL, "news")
                .putExtra(PushNotificationService.EXCLUDE_NIGHT, excludeNight)
                .putExtra(PushNotificationService.ACTIVITY, DarkPlayerActivity.class.getCanonicalName());
    }

    /** Idles the main looper, where WorkManager hands its work on, until count notifications stand. */
    private ShadowNotificationManager awaitNotifications(int count) throws InterruptedException {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Gives up after 200 rounds of 25 ms, about five seconds; the assertions that follow then
        // fail on the missing ids.
        for (int i = 0; i < 200 && notifications.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return notifications;
    }

    private static void assertPosted(ShadowNotificationManager notifications, int id, String title, String message) {
        // Looked up by id, so a missing notification fails here on a null.
        Notification notification = notifications.getNotification(id);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
