/*
 * Exercises AndroidInterface's device calls against a Robolectric-built DarkPlayerActivity and
 * checks their effects through the shadowed system services. setUp gives each test a fresh
 * activity and the shadow of its Vibrator, so vibration checks read what reached that service. One
 * test walks through vibration, clipboard, sharing, app information, icon lookup and preferences.
 * A second test removes the vibrator and expects every vibration call to refuse. A third checks
 * the timestamp calls against the default time zone and restores that zone afterwards.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Instant;
import java.time.ZoneId;
import java.util.TimeZone;

import game.rpg.action.cyber.BuildConfig;
import game.rpg.action.cyber.R;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    /**
     * Built anew before every test and passed as the Context to each AndroidInterface call.
     */
    private DarkPlayerActivity activity;
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DarkPlayerActivity.class).setup().get();
        // The shadow keeps the last duration, pattern, repeat index and cancellation that reached
        // the Vibrator, so the test can read them without a device.
        vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void deviceCallsReachAndroid() {
        assertTrue(AndroidInterface.Vibrate(activity, 250));
        assertEquals(250, vibrator.getMilliseconds());
        // Pattern {0, 100, 50, 100} with repeat index 1 is expected to reach the vibrator
        // unchanged.
        assertTrue(AndroidInterface.Vibrate(activity, new long[]{0, 100, 50, 100}, 1));
        assertArrayEquals(new long[]{0, 100, 50, 100}, vibrator.getPattern());
        assertEquals(1, vibrator.getRepeat());
        // StopVibration returns nothing, so its effect is read from the shadow's cancelled flag.
        AndroidInterface.StopVibration(activity);
        assertTrue(vibrator.isCancelled());

        assertTrue(AndroidInterface.SetClipboard(activity, "CYB-123"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reading back the first item of the primary clip shows the text was really stored, not
        // just reported as true.
        assertEquals("CYB-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AndroidInterface.Share(activity, "Join my crew");
        // Share returns no value; the shadow hands back the intent it would have launched.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Join my crew", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(AndroidInterface.MinimizeApplication(activity));
        assertEquals(BuildConfig.VERSION_CODE, AndroidInterface.GetVersionCode(activity));
        // The test install has no installer, so null is expected.
        assertNull(AndroidInterface.GetInstallerName(activity));
        assertEquals(35, AndroidInterface.getSDKInt());
        // A null name falls back to the app icon, while a named drawable resolves to its own
        // resource id.
        assertEquals(R.drawable.app_icon, AndroidInterface.getIconID(activity, null));
        assertEquals(R.drawable.ic_notify, AndroidInterface.getIconID(activity, "ic_notify"));

        // The value is expected in the "dark_push" preferences file under the given key; 0 is only
        // the read-back default for a missing key.
        AndroidInterface.SetPrefsValue(activity, "push_opt_in", 3);
        assertEquals(3, activity.getSharedPreferences("dark_push", Context.MODE_PRIVATE).getInt("push_opt_in", 0));
    }

    @Test
    public void withoutVibratorNothingVibrates() {
        // With no vibrator reported, both overloads must return false and StopVibration must leave
        // the cancelled flag unset.
        vibrator.setHasVibrator(false);
        assertFalse(AndroidInterface.Vibrate(activity, 250));
        assertFalse(AndroidInterface.Vibrate(activity, new long[]{0, 100}, -1));
        AndroidInterface.StopVibration(activity);
        // 0 shows that no one-shot vibration reached the service either.
        assertEquals(0, vibrator.getMilliseconds());
        assertFalse(vibrator.isCancelled());
    }

    @Test
    public void timeCallsFollowTheDefaultZone() {
        // Saved so that the finally block restores the JVM default zone for later tests, even when
        // an assertion fails.
        TimeZone saved = TimeZone.getDefault();
        try {
            // At any date one of the two keeps daylight saving time.
            for (String zone : new String[]{"America/New_York", "Australia/Sydney"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // before and after bracket the calls in whole seconds, so the UTC stamp must fall
                // between them; with before 1000 and after 1001, only 1000 or 1001 passes.
                long before = System.currentTimeMillis() / 1000;
                long utc = AndroidInterface.GetUTCUnixTimestamp();
                long local = AndroidInterface.GetLocalUnixTimestamp();
                long offset = AndroidInterface.GetCurrentUTCOffset();
                long after = System.currentTimeMillis() / 1000;

                // The offset must equal the zone's offset in seconds at that instant, daylight
                // saving included; New York in winter, for example, gives -18000.
                assertEquals(ZoneId.of(zone).getRules().getOffset(Instant.ofEpochSecond(utc)).getTotalSeconds(), offset);
                assertTrue(utc >= before && utc <= after);
                // The local stamp is UTC shifted by the offset, so subtracting the offset must
                // land back inside the same bracket.
                assertTrue(local - offset >= before && local - offset <= after);
            }
            // Compared with a delta of 0.0, so this relies on the clock not moving between the two
            // reads.
            assertEquals(SystemClock.elapsedRealtime() / 1000.0, AndroidInterface.GetElapsedRealtime(), 0.0);
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
