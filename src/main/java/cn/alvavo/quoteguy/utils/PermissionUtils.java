/*
 * Location permission flow. requestPermission maps a code to the coarse or fine permission and
 * calls back at once when it is already granted; otherwise it asks the system, using the code as
 * the request code. The activity has to pass its onRequestPermissionsResult on to
 * requestPermissionsResult, which calls back on a grant. On a refusal it shows a dialog that
 * cannot be dismissed without a choice: its settings button leads to the app's settings page and
 * returns with CODE_APP_SETTINGS, and its cancel button calls onUserRefUsed.
 */
package cn.alvavo.quoteguy.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限申请
 */
public class PermissionUtils {

    // 粗略定位，其余: 精确定位
    public static final int CODE_ACCESS_COARSE_LOCATION = 6;
    /**
     * Any code other than CODE_ACCESS_COARSE_LOCATION maps to the fine permission.
     */
    public static final int CODE_ACCESS_FINE_LOCATION = 5;
    /**
     * 从应用设置页返回时的 requestCode，页面据此重新检查权限
     */
    public static final int CODE_APP_SETTINGS = 9000;

    public interface PermissionGrant {
        void onPermissionGranted(int code);

        /**
         * Called only from the dialog's cancel button.
         */
        void onUserRefUsed();
    }

    private static String getPermission(int code) {
        // Example: 6 gives the coarse permission; 5, or any other value, gives the fine one.
        return code == CODE_ACCESS_COARSE_LOCATION ? Manifest.permission.ACCESS_COARSE_LOCATION
                : Manifest.permission.ACCESS_FINE_LOCATION;
    }

    /**
     * 已授权时立即回调，否则向系统申请
     */
    public static void requestPermission(Activity activity, int code, PermissionGrant grant) {
        String permission = getPermission(code);
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            // Called synchronously, before requestPermission returns.
            grant.onPermissionGranted(code);
        } else {
            // The answer arrives later in the activity's onRequestPermissionsResult, with this
            // code as requestCode.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
        }
    }

    /**
     * 处理申请结果；被拒绝时提示用户去应用设置页开启(返回时 requestCode 为 CODE_APP_SETTINGS)
     */
    public static void requestPermissionsResult(final Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, final PermissionGrant grant) {
        // Only the first result is checked, which fits the single-permission request above; an
        // empty result array counts as a refusal and shows the dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            grant.onPermissionGranted(requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("需要定位权限才能获取您所在的城市，请在设置中开启")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system details page of this app.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // grant is not called on this path; the page has to check the permission
                        // again when CODE_APP_SETTINGS comes back.
                        activity.startActivityForResult(intent, CODE_APP_SETTINGS);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        grant.onUserRefUsed();
                    }
                })
                .setCancelable(false)
                .show();
    }
}
