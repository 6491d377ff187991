/*
 * Returns the current wall-clock time in milliseconds since the Unix epoch.
 */
package cn.alvavo.quoteguy.utils;

public class DateTimeUtils {

    /**
     * 获得当前时间的long格式
     *
     * @return
     */
    public static long getCurTimeLong() {
        return System.currentTimeMillis();
    }
}
