/*
 * Checks DarkPlayerActivity's permission flow. RequestPermision keeps an IPermissionCallback for
 * each request code, and onRequestPermissionsResult answers it. A second denial for a code that
 * ShouldShowSettings has flagged opens the app's settings page, and the answer waits until the
 * activity gets that page's result. Answers are recorded as "name code permission granted"
 * strings, so the order and number of callbacks can be compared exactly.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private DarkPlayerActivity activity;
    /**
     * Collects callback answers in arrival order; JUnit creates a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DarkPlayerActivity.class).setup().get();
    }

    @Test
    public void deniedForGoodLeadsToTheSettingsRoundTrip() {
        activity.RequestPermision(CAMERA, 5, callback("first"));
        // The request code reaches the framework unchanged, which lets the result be routed back
        // to its callback.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(5, PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("first 5 android.permission.CAMERA false"), answers);
        // After the first denial the code is flagged, so the next denial takes the settings route.
        assertTrue(activity.ShouldShowSettings(5));

        // The next denial for that code opens the app's settings page; the answer waits for it.
        activity.RequestPermision(CAMERA, 5, callback("second"));
        answer(5, PackageManager.PERMISSION_DENIED);
        // Still one answer: the second callback has not been called yet.
        assertEquals(1, answers.size());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The URI names this app's package, so the settings page opens on its details.
        assertEquals(Uri.fromParts("package", "game.rpg.action.cyber", null), settings.intent.getData());

        // Granting before the result returns lets the deferred answer report true.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Delivered twice, yet only one answer is added, so a pending callback is answered at most
        // once.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("first 5 android.permission.CAMERA false", "second 5 android.permission.CAMERA true"), answers);

        activity.RequestPermision(CAMERA, 6, callback("granted"));
        answer(6, PackageManager.PERMISSION_GRANTED);
        assertEquals("granted 6 android.permission.CAMERA true", answers.get(2));
        assertTrue(activity.HasPermission(CAMERA));
        // A granted code is not flagged for the settings route.
        assertFalse(activity.ShouldShowSettings(6));
    }

    @Test
    public void interruptedAndRepeatedRequestsAnswerTheLatestCallbackOnce() {
        // A second request with the same code replaces the first callback, so "replaced" is never
        // answered.
        activity.RequestPermision(CAMERA, 9, callback("replaced"));
        activity.RequestPermision(CAMERA, 9, callback("latest"));
        // Empty arrays stand for an interrupted request: it counts as not granted, and it does not
        // flag the code. The second delivery adds nothing because the callback was already used.
        deliver(9, new String[0], new int[0]);
        deliver(9, new String[0], new int[0]);
        assertEquals(List.of("latest 9 android.permission.CAMERA false"), answers);
        assertFalse(activity.ShouldShowSettings(9));
    }

    private IPermissionCallback callback(String name) {
        return (code, permission, granted) -> answers.add(name + " " + code + " " + permission + " " + granted);
    }

    private void answer(int code, int result) {
        deliver(code, new String[]{CAMERA}, new int[]{result});
    }

    /** As the framework's dispatch does, which clears the request-in-progress flag first. */
    private void deliver(int code, String[] permissions, int[] results) {
        // The flag is a private field of the framework Activity, so it is cleared by reflection
        // before the result is handed in.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, permissions, results);
    }
}
