/*
 * Service started by the repeating alarm from AndroidInterface.ScheduleServerNotifications on
 * releases where WorkManager is not used. IntentService handles each start Intent in turn on one
 * worker thread and stops itself when its queue is empty. Each Intent carries the poll settings
 * under the keys defined here, which PushWorker also reads from its input data.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class PushNotificationService extends IntentService {

    public static final String TAG = "Muz";
    /**
     * These keys name Intent extras here and WorkManager Data entries in PushWorker, so a change
     * affects both polling paths.
     */
    public static final String URL = "url";
    public static final String DEVICE_ID = "device_id";
    public static final String USER_ID = "user_id";
    public static final String LANG_CODE = "lang_code";
    public static final String CHANNEL = "channel";
    public static final String SOUND = "sound";
    public static final String ICON = "icon";
    public static final String EXCLUDE_NIGHT = "exclude_night";
    public static final String ACTIVITY = "activity";

    public PushNotificationService() {
        super("DarkPushNotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When started through getForegroundService on API 26 and above, the service must call
        // startForeground soon after starting. It therefore creates its own "channel_42" channel
        // and shows a "Loading..." notification under id 1 while it runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "channel_42";
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "Service channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, channelID)
                    .setContentTitle("")
                    .setContentText("Loading...")
                    .setSmallIcon(AndroidInterface.getIconID(this, "ic_notify"))
                    .build();

            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        boolean exclude_night = intent.getBooleanExtra(EXCLUDE_NIGHT, false);
        String device_id = intent.getStringExtra(DEVICE_ID);
        String user_id = intent.getStringExtra(USER_ID);
        String lang_code = intent.getStringExtra(LANG_CODE);
        String url = intent.getStringExtra(URL);
        String channel = intent.getStringExtra(CHANNEL);
        String sound = intent.getStringExtra(SOUND);
        String icon = intent.getStringExtra(ICON);
        String activity = intent.getStringExtra(ACTIVITY);

        // Loads on this service's own worker thread, so the service stays started until the request
        // finishes.
        NotificationHelper.LoadAndFire(getApplicationContext(), device_id, user_id, lang_code, url, channel, sound, icon, activity, exclude_night);
    }
}
