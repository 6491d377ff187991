/*
 * Helpers for HTTP calls: building the User-Agent string sent with requests, deciding whether an
 * error toast may show for a context, and checking that a string is an http or https URL.
 */
package cn.alvavo.quoteguy.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.apache.commons.lang.StringUtils;

public class HttpUtils {

    /**
     * 获取HttpUserAgentString
     *
     * @return
     */
    public static String getUserAgentString(Context context) {
        // Builds, for example, "QuoteGuy <version>(<brand> <model>;Android
        // <release>;<language>)/<http.agent>". There is no space before the parenthesis.
        String result = "";
        result += "QuoteGuy " + AppUtils.getVersion(context);
        result += "(";
        result += PhoneInfoUtils.getDeviceBrand();
        result += " ";
        result += PhoneInfoUtils.getSystemModel();
        result += ";Android " + PhoneInfoUtils.getSystemVersion();
        result += ";" + PhoneInfoUtils.getSystemLanguage() + ")";
        result += "/" + System.getProperty("http.agent");
        return result;
    }

    public static boolean isShowVollyErrorToast(Context context) {
        // An activity shows toasts only while it is the top activity; any other context always
        // does.
        if (context instanceof Activity) {
            return AppUtils.isTopActivity(context);
        } else {
            return true;
        }
    }

    public static boolean isHttpUrl(String url) {
        if (StringUtils.isNotBlank(url)) {
            Uri tempUri = Uri.parse(url);
            String scheme = tempUri.getScheme();
            if (StringUtils.isNotBlank(scheme) && (StringUtils.equalsIgnoreCase("http", scheme) || StringUtils.equalsIgnoreCase("https", scheme))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
