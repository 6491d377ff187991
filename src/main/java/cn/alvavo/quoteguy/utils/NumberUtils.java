/*
 * Compares floating-point numbers by their exact binary values. Parses strings into numbers,
 * returning a caller-supplied default instead of throwing.
 */
package cn.alvavo.quoteguy.utils;

import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * 数字格式处理
 */

public class NumberUtils {
    /**
     * 两个double数字比较大小
     *
     * @param val1
     * @param val2
     * @return 0-相等，1:val1>val2,-1:val1<val2
     */
    public static int doubleCompare(double val1, double val2) {
        // new BigDecimal(double) keeps the exact binary value, so no tolerance applies. For
        // example, 0.1 + 0.2 compared with 0.3 returns 1, because the sum is 0.30000000000000004.
        // NaN or an infinity throws NumberFormatException.
        BigDecimal val1BigDecimal = new BigDecimal(val1);
        BigDecimal val2BigDecimal = new BigDecimal(val2);
        return val1BigDecimal.compareTo(val2BigDecimal);
    }

    /**
     * 两个float数字比较大小
     *
     * @param val1
     * @param val2
     * @return 0-相等，1:val1>val2,-1:val1<val2
     */
    public static int floatCompare(float val1, float val2) {
        // Each float widens to an exact BigDecimal, so the comparison is exact in the same way as
        // for doubles.
        BigDecimal val1BigDecimal = new BigDecimal(val1);
        BigDecimal val2BigDecimal = new BigDecimal(val2);
        return val1BigDecimal.compareTo(val2BigDecimal);
    }

    /**
     * 把字符串转成float类型的数字
     *
     * @param number
     * @param defaultValue
     * @return
     */
    public static float convertToFloat(String number, float defaultValue) {
        float result = defaultValue;
        // Null or empty text gives the default. A parse failure is swallowed and also gives the
        // default, so "abc" returns defaultValue.
        if (!TextUtils.isEmpty(number)) {
            try {
                // Out-of-range text such as "1e40" does not fail; it parses to Infinity.
                result = Float.parseFloat(number);
            } catch (Exception ex) {

            }
        }
        return result;
    }


    /**
     * 把字符串转成double类型的数字
     *
     * @param number
     * @param defaultValue
     * @return
     */
    public static double convertToDouble(String number, double defaultValue) {
        double result = defaultValue;
        // Follows the same rules as convertToFloat: empty or unparsable text returns defaultValue.
        if (!TextUtils.isEmpty(number)) {
            try {
                result = Double.parseDouble(number);
            } catch (Exception ex) {

            }
        }
        return result;
    }

    /**
     * 把字符串转成int类型的数字
     *
     * @param number
     * @param defaultValue
     * @return
     */
    public static int convertToInt(String number, int defaultValue) {
        int result = defaultValue;
        if (!TextUtils.isEmpty(number)) {
            try {
                // Decimals and values outside the int range fail to parse, so "12.5" and
                // "3000000000" both return the default.
                result = Integer.parseInt(number);
            } catch (Exception ex) {

            }
        }
        return result;
    }
}
