/*
 * Static app helpers: the version name, a top-activity check backed by AppApplication, a scan of
 * running tasks, toasts, handing a URL to the system viewer, and copying to the clipboard.
 */
package cn.alvavo.quoteguy.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import cn.alvavo.quoteguy.AppApplication;

import java.util.List;

/**
 * 应用相关工具
 */
public class AppUtils {

    /**
     * 当前版本名(versionName)
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string instead of failing when the package cannot be found.
            return "";
        }
    }

    /**
     * context 是否为当前处于前台(resumed)的 Activity
     */
    public static boolean isTopActivity(Context context) {
        // Needs the application context to be AppApplication, or the cast throws. The test is by
        // identity, so any non-activity context, or any call made between two activities, gives
        // false.
        return ((AppApplication) context.getApplicationContext()).getResumedActivity() == context;
    }

    /**
     * 指定类名的 Activity 是否在本应用的任务栈中
     */
    public static boolean isActivityRun(Context context, String className) {
        // Looks at no more than 100 tasks; on newer Android versions this call returns only the
        // caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = getActivityManager(context).getRunningTasks(100);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                // Either the top or the base activity of a task counts. className must be the
                // fully qualified name, and a null className throws.
                if ((task.topActivity != null && className.equals(task.topActivity.getClassName()))
                        || (task.baseActivity != null && className.equals(task.baseActivity.getClassName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 交给系统下载新版本安装包
     */
    public static void updateApp(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag lets a non-activity context start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void copyTextToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets the label "text".
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    private static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
