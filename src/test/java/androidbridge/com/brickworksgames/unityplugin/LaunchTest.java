/*
 * Checks that the package's launcher intent resolves to DarkPlayerActivity, and that an activity
 * started with that intent registers itself as DarkPlayerActivity.currentActivity. A plain launch,
 * with no notification behind it, must report -1 as its launch notification id.
 */
package androidbridge.com.brickworksgames.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentStartsDarkPlayerActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so this fails if the launcher intent filter names another
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(DarkPlayerActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(DarkPlayerActivity.class, launch).setup().get();
        assertSame(activity, DarkPlayerActivity.currentActivity);
        assertEquals(-1, DarkPlayerActivity.currentActivity.GetLaunchNotificationID());
    }
}
