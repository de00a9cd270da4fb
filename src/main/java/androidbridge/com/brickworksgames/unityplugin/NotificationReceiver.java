/*
 * When the alarm from AndroidInterface.ScheduleNotification fires, posts the prebuilt Notification
 * carried in the broadcast, adding default vibration and using the id in the Intent.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * These extra keys are shared with AndroidInterface, NotificationHelper and
     * DarkPlayerActivity.
     */
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Falls back to id 0 when the extra is missing.
        int notificationID = intent.getIntExtra(NOTIFICATION_ID, 0);
        if(notificationManager != null)
            notificationManager.notify(notificationID, notification);
    }
}
