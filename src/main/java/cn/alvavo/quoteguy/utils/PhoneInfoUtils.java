/*
 * Reads the device brand, model, OS release and language from the platform, plus a per-install
 * UUID kept in the "DeviceInfo" preferences file.
 */
package cn.alvavo.quoteguy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/**
 * 设备信息
 */
public class PhoneInfoUtils {

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 设备唯一标识：首次生成 UUID 后保存，之后一直使用同一个
     */
    public static synchronized String getUuidFun(Context context) {
        // synchronized, so two threads cannot each create a different UUID on first use.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes to disk before returning, so the UUID is stored before anyone uses it;
            // clearing the app's data produces a new one.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
