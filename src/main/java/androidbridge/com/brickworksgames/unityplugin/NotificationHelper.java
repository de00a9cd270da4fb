/*
 * Polls a server for notification texts and posts them, and builds the Notification objects that
 * local scheduling also uses. LoadAndFire skips night hours when asked, fetches a JSON array by
 * GET and turns each well-formed entry into a posted notification; LoadAndFireInSeparateThread
 * runs it on a new thread. BuildNotification sets the text, sound, small icon and a content intent
 * that reopens the named activity with the notification id, which DarkPlayerActivity reads back.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationHelper {
    /**
     * Fire and forget: nothing reports whether the fetch or the posting worked.
     */
    public static void LoadAndFireInSeparateThread(Context context, String device_id, String user_id, String lang_code, String url, String channel, String sound, String icon, String class_name, Boolean exclude_night)
    {
        class PushRunnable implements Runnable {
            @Override
            public void run() {
                NotificationHelper.LoadAndFire(context, device_id, user_id, lang_code, url, channel, sound, icon, class_name, exclude_night);
            }
        }
        PushRunnable runnable = new PushRunnable();
        new Thread(runnable).start();
    }

    static void LoadAndFire(Context context, String device_id, String user_id, String lang_code, String url, String channel, String sound, String icon, String class_name, Boolean exclude_night) {
        // Quiet hours by the device clock run from 23:00 to 08:59: 22:30 proceeds, 08:15 returns.
        if(exclude_night) {
            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if(hours == 23 || hours < 9) return;
        }

        String rawData = null;

        try {
            Log.d("Unity", "Request push...");
            // Parameters are joined as given: device_id abc, user_id 7 and lang en give
            // url?device_id=abc&user_id=7&lang=en.
            rawData = LoadURL(url + "?device_id=" + device_id + "&user_id=" + user_id + "&lang=" + lang_code);
        } catch (Exception e) {
            return;
        }

        JSONArray pushData = null;
        try {
            pushData = new JSONArray(rawData);
        } catch (JSONException e) {
            return;
        }

        // Each entry needs an integer id, a title and a message; an entry missing any of them is
        // skipped and the rest still post.
        for(int i = 0; i < pushData.length(); i++) {
            JSONObject notify = null;
            try {
                notify = pushData.getJSONObject(i);
                int id = notify.getInt("id");
                String title = notify.getString("title");
                String message = notify.getString("message");
                // server ids are shifted to keep them apart from local notification ids
                FireNotification(context, title, message, channel, sound, icon, class_name, id + 1000);
            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * readLine drops line breaks, which JSON does not need. getInputStream throws on error
     * statuses, so only a successful body is returned. disconnect runs even when reading fails.
     */
    private static String LoadURL(String url_address) throws Exception {
        URL url = new URL(url_address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json");
        StringBuffer response = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            connection.disconnect();
        }

        return response.toString();
    }

    /**
     * Returns null when classname cannot be loaded; FireNotification then posts nothing.
     */
    static Notification BuildNotification(Context context, String title, String body, String channelID, String soundName, String iconName, String classname, long when, int notifyID)
    {
        Notification rVal = null;

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelID)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setWhen(when);

        // On API 26 and above, the channel's sound is used instead of this one.
        if(soundName == null)
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        else {
            int soundID = resources.getIdentifier("raw/"+soundName, null, packageName);
            builder.setSound(Uri.parse("android.resource://" + packageName + "/" + soundID));
        }

        builder.setSmallIcon(AndroidInterface.getIconID(context, iconName));

        Class<?> klass = null;
        try {
            klass = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            Log.d("Unity", "Failed to retrieve activity class");
            return rVal;
        }

        Intent intent = new Intent(context, klass);
        intent.putExtra(NotificationReceiver.NOTIFICATION_ID, notifyID);
        // Using notifyID as the request code keeps each notification's tap intent separate.
        // FLAG_UPDATE_CURRENT refreshes the id extra when a request code is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        rVal = builder.build();
        return rVal;
    }

    private static void FireNotification(Context context, String title, String body, String channelID, String soundName, String iconName, String classname, int notifyID) {
        Notification notification = BuildNotification(context, title, body, channelID, soundName, iconName, classname, System.currentTimeMillis(), notifyID);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(manager != null && notification != null)
            manager.notify(notifyID, notification);
    }
}
