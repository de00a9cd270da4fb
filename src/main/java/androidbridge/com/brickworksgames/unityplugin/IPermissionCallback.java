/*
 * Receives the outcome of one DarkPlayerActivity permission request.
 */
package androidbridge.com.brickworksgames.unityplugin;

public interface IPermissionCallback {
    void OnResult(int request_code, String permission, boolean granted);
}
