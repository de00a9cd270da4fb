/*
 * Static bridge methods, mostly taking the host Activity or Context, that the game calls to reach
 * Android services: notification channels, one-shot local notifications, periodic server-driven
 * notifications, vibration, clocks, clipboard, sharing and app lifecycle. A local notification is
 * built at once with NotificationHelper, packed into a broadcast Intent and given to AlarmManager,
 * which delivers it to NotificationReceiver when due. CancelNotification finds that alarm again by
 * rebuilding a matching PendingIntent from the same id. Server notifications are scheduled either
 * as tagged periodic WorkManager work running PushWorker or as a repeating alarm starting
 * PushNotificationService, and both paths end in NotificationHelper.LoadAndFire. The extra keys
 * shared with those classes are constants on NotificationReceiver and PushNotificationService.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.time.Duration;
import java.util.TimeZone;

public class AndroidInterface {
    public static boolean CreateChannel(Activity activity, String id, String name, String description, String soundName) {
        boolean rVal = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            if(soundName != null) {
                Context context = activity.getApplicationContext();
                Resources resources = context.getResources();
                String packageName = context.getPackageName();
                int soundID = resources.getIdentifier("raw/"+soundName, null, packageName);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                channel.setSound(Uri.parse("android.resource://" + packageName + "/" + soundID), att);
            }
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                rVal = true;
            }
        }
        return rVal;
    }

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Resolves a small-icon resource id. A named icon is looked up among drawables and gives 0 if
     * absent. A null name falls back to the application's own icon from ApplicationInfo, or 0 if
     * the package lookup fails.
     */
    public static int getIconID(Context context, String iconName) {
        String packageName = context.getPackageName();
        if(iconName != null)
            return context.getResources().getIdentifier(iconName,"drawable", packageName);

        int rVal = 0;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            rVal = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Unity", e.getMessage());
        }
        return rVal;
    }

    /**
     * Builds the notification now and sets an RTC_WAKEUP alarm that broadcasts it to
     * NotificationReceiver after delay seconds; ids below 1 are refused with false. The id serves
     * as the PendingIntent request code and as the notify id, which lets CancelNotification find
     * the alarm by id alone.
     */
    public static boolean ScheduleNotification(Activity activity, int id, String channel, String title, String body, String soundName, String iconName,int delay) {
        boolean rVal = false;
        if(id < 1) return rVal;
        // delay is widened to long before the multiplication, so large delays do not overflow int:
        // delay 90 gives now plus 90000 ms.
        long time = System.currentTimeMillis() + delay * 1000L;
        Context context = activity.getApplicationContext();
        // The activity's class name becomes the tap target, so tapping the notification reopens
        // this activity with the id as an extra.
        Notification notification = NotificationHelper.BuildNotification(context, title, body, channel, soundName, iconName, activity.getClass().getCanonicalName(), time, id);
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.setPackage(context.getPackageName());
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationReceiver.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, GetPendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            rVal = true;
        }
        return rVal;
    }

    /**
     * Stops a pending alarm and removes a posted notification for id. The rebuilt Intent carries
     * no extras yet still matches the scheduled one, because PendingIntent matching ignores extras
     * and compares component, package and request code. Returns true once the alarm service
     * exists, whether or not anything was pending.
     */
    public  static boolean CancelNotification(Activity activity, int id) {
        boolean rVal = false;
        if(id < 1) return rVal;

        Context context = activity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null) return false;
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.setPackage(context.getPackageName());
        alarmManager.cancel(PendingIntent.getBroadcast(context, id, notificationIntent, GetPendingIntentFlags()));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null)
            manager.cancel(id);
        rVal = true;

        return rVal;
    }

    /**
     * Removes every notification this app has posted, but leaves alarms from ScheduleNotification
     * in place, so those still fire later.
     */
    public static void ClearAllNotifications(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null)
            manager.cancelAll();
    }

    /**
     * Both prefs helpers share the private "dark_push" file. apply() writes to disk
     * asynchronously, but a read in the same process sees the new value at once.
     */
    private static int GetPrefsValue(Activity activity, String key, int default_value) {
        SharedPreferences preferences = activity.getSharedPreferences("dark_push", Context.MODE_PRIVATE);
        return preferences.getInt(key, default_value);
    }

    public static void SetPrefsValue(Activity activity, String key, int value) {
        SharedPreferences preferences = activity.getSharedPreferences("dark_push", Context.MODE_PRIVATE);
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Starts polling url every freq seconds for server-sent notifications; an empty device_id or
     * url returns false without scheduling anything. On API 31 and above the poll runs as periodic
     * WorkManager work. On older releases a repeating wake-up alarm starts PushNotificationService
     * instead.
     */
    public static boolean ScheduleServerNotifications(Activity activity, String channel, String url, String sound, String lang_code, String icon, String device_id, String user_id, int freq, boolean exclude_night) {
        boolean rVal = false;

        if(TextUtils.isEmpty(device_id)) return rVal;
        if(TextUtils.isEmpty(url)) return rVal;

        Context context = activity.getApplicationContext();
        boolean scheduled_with_worker = false;

        if (Build.VERSION.SDK_INT > 30) {
            String tag = "PUSH_WORKER";

            WorkManager workManager = WorkManager.getInstance(context);
            // Clearing the tag first keeps repeated calls to a single schedule rather than
            // stacking periodic requests.
            workManager.cancelAllWorkByTag(tag);

            Data.Builder builder = new Data.Builder()
                    .putString(PushNotificationService.URL, url)
                    .putString(PushNotificationService.DEVICE_ID, device_id)
                    .putString(PushNotificationService.USER_ID, user_id)
                    .putString(PushNotificationService.LANG_CODE, lang_code)
                    .putString(PushNotificationService.CHANNEL, channel)
                    .putString(PushNotificationService.SOUND, sound)
                    .putString(PushNotificationService.ICON, icon)
                    .putBoolean(PushNotificationService.EXCLUDE_NIGHT, exclude_night)
                    .putString(PushNotificationService.ACTIVITY, activity.getClass().getCanonicalName());

            // freq 3600 gives an hourly period. WorkManager raises periods below its 15-minute
            // minimum to that minimum.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PushWorker.class, Duration.ofSeconds(freq))
                    .addTag(tag)
                    .setInputData(builder.build())
                    .build();
            workManager.enqueue(request);
            scheduled_with_worker = true;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager == null) return rVal;
        Intent intent = new Intent(context, PushNotificationService.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushNotificationService.URL, url);
        intent.putExtra(PushNotificationService.DEVICE_ID, device_id);
        intent.putExtra(PushNotificationService.USER_ID, user_id);
        intent.putExtra(PushNotificationService.LANG_CODE, lang_code);
        intent.putExtra(PushNotificationService.CHANNEL, channel);
        intent.putExtra(PushNotificationService.SOUND, sound);
        intent.putExtra(PushNotificationService.ICON, icon);
        intent.putExtra(PushNotificationService.EXCLUDE_NIGHT, exclude_night);
        intent.putExtra(PushNotificationService.ACTIVITY, activity.getClass().getCanonicalName());
        // Request code 42 plus this Intent fixes the alarm's identity. On API 26 and above the
        // foreground-service form is used, because background service starts are restricted there.
        PendingIntent pending_intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?  PendingIntent.getForegroundService(context, 42, intent, GetPendingIntentFlags()) : PendingIntent.getService(context, 42, intent, GetPendingIntentFlags());
        // Cancelling on every call clears an alarm left by an earlier call, even when the worker
        // path was taken this time.
        alarmManager.cancel(pending_intent);
        if(!scheduled_with_worker)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + freq * 1000L, freq * 1000L, pending_intent);
        rVal = true;
        Log.d("Unity", "Server notification scheduled! Interval: " + freq);

        return rVal;
    }

    /**
     * FLAG_IMMUTABLE is added on API 23 and above, where it exists and where apps targeting API 31
     * must state mutability. FLAG_CANCEL_CURRENT drops any existing PendingIntent with the same
     * identity, so fresh extras are used.
     */
    private static int GetPendingIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT;
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    public static int GetVersionCode(Activity activity) {
        int rVal = -1;
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            rVal = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rVal;
    }

    /**
     * Returns the installing store's package name, or null when it is unknown or when the lookup
     * throws.
     */
    public static String GetInstallerName(Activity activity) {
        String rVal = null;
        try {
            rVal = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        }
        catch(Exception ignored)
        {

        }
        return rVal;
    }

    /**
     * Returns false when there is no vibrator. API 26 and above use a one-shot effect at default
     * amplitude; older releases use the legacy duration call.
     */
    public static boolean Vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null) return false;
        if(!vibrator.hasVibrator()) return false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(milliseconds);
        return true;
    }

    /**
     * pattern alternates off and on durations in ms, starting with a wait. repeat is the index to
     * loop back to, or -1 to play once: {0,200,100,200} with -1 buzzes twice.
     */
    public static boolean Vibrate(Activity activity, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null) return false;
        if(!vibrator.hasVibrator()) return false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        else
            vibrator.vibrate(pattern, repeat);
        return true;
    }

    /**
     * Cancels any running vibration, including a repeating pattern.
     */
    public static void StopVibration(Activity activity) {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator == null) return;
        if(!vibrator.hasVibrator()) return;

        vibrator.cancel();
    }

    /**
     * Seconds since boot as a double, counting deep sleep and unaffected by clock changes: 3725500
     * ms gives 3725.5.
     */
    public static double GetElapsedRealtime() {
        return SystemClock.elapsedRealtime() / 1000.0;
    }

    /**
     * Wall-clock seconds shifted by the default zone's offset at this instant, DST included. At
     * UTC+2 the 7200000 ms offset adds 7200 s, so the result is a local reading, not a true epoch
     * value.
     */
    public static long GetLocalUnixTimestamp() {
        long millis = System.currentTimeMillis();
        long offset = TimeZone.getDefault().getOffset(millis);
        return (millis + offset) / 1000;
    }

    public static long GetUTCUnixTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Zone offset in seconds at this instant, so UTC-5 gives -18000. The value changes across DST
     * transitions.
     */
    public static long GetCurrentUTCOffset() {
        TimeZone tz = TimeZone.getDefault();
        long millis = System.currentTimeMillis();
        return tz.getOffset(millis) / 1000;
    }

    /**
     * Sets plain text as the primary clip; returns false only when the clipboard service is
     * missing.
     */
    public static boolean SetClipboard(Activity activity, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard == null) return false;
        ClipData clipData = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clipData);
        return true;
    }

    /**
     * Starts a text/plain send Intent directly, without wrapping it in a chooser.
     */
    public static void Share(Activity activity, String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setType("text/plain");
        activity.startActivity(sendIntent);
    }

    /**
     * moveTaskToBack(false) acts only when this activity is the task root; the returned boolean
     * says whether the task moved.
     */
    public static boolean MinimizeApplication(Activity activity) {
        return activity.moveTaskToBack(false);
    }

    /**
     * finish() is followed by System.exit(0), which ends the whole process at once.
     */
    public static void QuitApplication(Activity activity) {
        activity.finish();
        System.exit(0);
    }

    /**
     * Blocks the calling thread without end: dummy starts at 0 and gains at least 1 per pass, so
     * it never equals 0.03 and no value is returned. i only cycles between 1 and 10000000.
     */
    public static int DoANR()
    {
        double dummy = 0;
        int i = 1;
        while(true) {
            dummy += Math.random();
            if (i > 10000000)
                i = 1;
            else
                i++;
            dummy++;
            if(dummy == 0.03)
            {
                dummy++;
                return (int)dummy;
            }
        }
    }
}
