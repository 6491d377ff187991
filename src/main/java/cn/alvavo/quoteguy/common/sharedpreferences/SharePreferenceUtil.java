/*
 * Reads and writes three private preference files, for login, other data and system info, through
 * get and put pairs that delegate to the generic get and put. Those pick a Boolean or a String
 * call from the runtime type of the default value or of the value being written. Any other type is
 * cast to String and throws ClassCastException.
 */
package cn.alvavo.quoteguy.common.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写；值的类型由默认值(写入时由值)决定：String 或 Boolean
 */
public class SharePreferenceUtil {

    private static final String FILE_LOGIN = "LoginInfo";
    private static final String FILE_OTHERS = "OthersInfo";
    private static final String FILE_SYS_INFO = "SysInfo";

    public static Object getLogin(Context context, String key, Object defaultObject) {
        return get(context, key, defaultObject, FILE_LOGIN);
    }

    public static void putLogin(Context context, String key, Object object) {
        put(context, key, object, FILE_LOGIN);
    }

    public static Object getOthers(Context context, String key, Object defaultObject) {
        return get(context, key, defaultObject, FILE_OTHERS);
    }

    public static void putOthers(Context context, String key, Object object) {
        put(context, key, object, FILE_OTHERS);
    }

    public static Object getSysInfo(Context context, String key, Object defaultObject) {
        return get(context, key, defaultObject, FILE_SYS_INFO);
    }

    public static void putSysInfo(Context context, String key, Object object) {
        put(context, key, object, FILE_SYS_INFO);
    }

    public static Object get(Context context, String key, Object defaultObject, String fileName) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Example: a default of false returns a Boolean, while a default of "" or null returns a
        // String.
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else {
            // If the key holds a boolean, SharedPreferences throws ClassCastException here.
            return sp.getString(key, (String) defaultObject);
        }
    }

    public static void put(Context context, String key, Object object, String fileName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // Writing a null string is the same as removing the key.
            editor.putString(key, (String) object);
        }
        // apply updates memory at once and writes to disk in the background, so a get right after
        // this sees the new value.
        editor.apply();
    }
}
