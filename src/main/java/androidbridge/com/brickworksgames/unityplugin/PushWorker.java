/*
 * WorkManager worker that runs one server poll per period, reading the settings that
 * AndroidInterface.ScheduleServerNotifications stored in its input data under
 * PushNotificationService's keys.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PushWorker extends Worker {
    /**
     * The Context that WorkManager supplied, passed on to LoadAndFire.
     */
    private final Context _appContext;

    public PushWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        _appContext = context;
    }

    @Override
    public Result doWork() {
        Data data = getInputData();
        String url = data.getString(PushNotificationService.URL);
        String device_id = data.getString(PushNotificationService.DEVICE_ID);
        String user_id = data.getString(PushNotificationService.USER_ID);
        String lang_code = data.getString(PushNotificationService.LANG_CODE);
        String channel = data.getString(PushNotificationService.CHANNEL);
        String sound = data.getString(PushNotificationService.SOUND);
        String icon = data.getString(PushNotificationService.ICON);
        String activity = data.getString(PushNotificationService.ACTIVITY);
        Boolean exclude_night = data.getBoolean(PushNotificationService.EXCLUDE_NIGHT, false);

        // Loads on the worker's own thread, so the work ends only once the fetch has finished.
        NotificationHelper.LoadAndFire(_appContext, device_id, user_id, lang_code, url, channel, sound, icon, activity, exclude_night);

        // Reports success whatever the fetch did, so WorkManager does not retry a failed poll
        // early; the next attempt comes with the next period.
        return Result.success();
    }
}
