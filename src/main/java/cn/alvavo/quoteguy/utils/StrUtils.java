/*
 * String helpers: trims a trailing 市 from a city name, tests for Han characters only, and tests
 * for a mobile number.
 */
package cn.alvavo.quoteguy.utils;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串处理
 */
public class StrUtils {

    /**
     * 定位城市名转为服务器的城市名，如 上海市 -> 上海
     */
    public static String reCityName(String cityName) {
        // Removes only one trailing 市 and returns null for null.
        return StringUtils.removeEnd(cityName, "市");
    }

    /**
     * 是否全部为汉字
     */
    public static boolean isChinese(String str) {
        // One or more characters, all in U+4E00 to U+9FA5; an empty string gives false.
        return str != null && str.matches("[\\u4e00-\\u9fa5]+");
    }

    /**
     * 是否为手机号码
     */
    public static boolean isMobileNumber(String mobile) {
        // Exactly 11 digits, a 1 followed by 3 to 9: 13812345678 matches, while 12812345678 does
        // not.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }
}
