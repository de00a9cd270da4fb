/*
 * Extends the Unity player activity to run single-permission requests with callbacks and to report
 * which notification launched it. Each request is stored by request code until a result arrives,
 * then removed as its callback fires with a fresh permission check. A denial that comes with no
 * rationale marks the code in the "dark_permissions" preferences, and a later denial under that
 * code opens the app's settings screen, whose return triggers the callback. onCreate opens those
 * preferences and publishes the instance in currentActivity, so the other methods depend on it
 * having run.
 */
package androidbridge.com.brickworksgames.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayerActivity;

public class DarkPlayerActivity extends UnityPlayerActivity {
    private final SparseArrayCompat<RequestInfo> _requests = new SparseArrayCompat<>();
    private SharedPreferences _preferences;
    /**
     * Set in onCreate to the most recently created instance; no shown code clears it.
     */
    public static DarkPlayerActivity currentActivity;

    /**
     * Reusing a request code while one is still pending replaces the earlier entry, so that
     * earlier callback is never called.
     */
    public void RequestPermision(String permission, int request_code, IPermissionCallback callback) {
        _requests.put(request_code, new RequestInfo(permission, callback));
        ActivityCompat.requestPermissions(this, new String[]{permission}, request_code);
    }

    public boolean ShouldShowSettings(int request_code) {
        // The key is the request code as text, for example "7".
        return _preferences.getBoolean("" + request_code, false);
    }

    public boolean HasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the id that NotificationHelper.BuildNotification puts on a content intent, or -1
     * when the activity was not opened from such a notification.
     */
    public int GetLaunchNotificationID() {
        int rVal = -1;
        Intent intent;
        try {
            intent = getIntent();
            if(intent == null) return rVal;
        }
        catch(Exception ignored)
        {
            return rVal;
        }
        rVal = intent.getIntExtra(NotificationReceiver.NOTIFICATION_ID, -1);
        return rVal;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays mean the request was interrupted; the callback still fires, reporting the
        // current state.
        if (permissions.length == 0 || grantResults.length == 0) {
            InvokeCallback(requestCode);
            return;
        }
        String permission = permissions[0];
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if(!granted && ShouldShowSettings(requestCode))
        {
            // The callback comes later, from onActivityResult with the same code.
            ShowSettingsDialog(requestCode);
            return;
        }
        if(!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            //assuming user checked "Don't ask again"
            SharedPreferences.Editor editor = _preferences.edit();
            // With this mark set, the next denial under this code opens settings.
            editor.putBoolean("" + requestCode, true);
            editor.apply();
        }
        InvokeCallback(requestCode);
    }

    private void ShowSettingsDialog(int request_code) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, request_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every activity result; codes with no pending request do nothing.
        InvokeCallback(requestCode);
    }

    private void InvokeCallback(int request_code){
        RequestInfo info = _requests.get(request_code);
        _requests.remove(request_code);

        // Checks the permission again instead of trusting grantResults, so a change made in
        // settings is reported.
        if(info != null)
            info.callback.OnResult(request_code, info.permission, HasPermission(info.permission));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EnableStrictMode(false);
        _preferences = getSharedPreferences("dark_permissions", Context.MODE_PRIVATE);
        currentActivity = this;
    }

    /**
     * Policies are installed only when enable is true.
     */
    private  void EnableStrictMode(boolean enable)
    {
        if(enable) {
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .penaltyFlashScreen()
                            .build()
            );
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectLeakedSqlLiteObjects()
                            .detectLeakedClosableObjects()
                            .penaltyLog()
                            .build()
            );
        }
    }

    private class RequestInfo {
        IPermissionCallback callback;
        String permission;

        RequestInfo(String p_permission, IPermissionCallback p_callback) {
            permission = p_permission;
            callback = p_callback;
        }
    }
}
