/*
 * Writes messages to the Android debug log under the tag QuoteGuy.
 */
package cn.alvavo.quoteguy.utils;

import android.util.Log;

/**
 * 日志记录
 */
public class FileUtils {

    /**
     * 写入系统日志；在网络线程调用，null 也照常记录，不抛异常
     */
    public static void saveLog(String msg) {
        Log.d("QuoteGuy", String.valueOf(msg));
    }
}
