/*
 * Volley request that sends form parameters with auth and device headers, parses a 200 response
 * with Gson into the given class, and routes the result by the bean's result flag. The URL,
 * headers without the token, parameters, status and body are logged to file along the way.
 * Failures reach the GsonErrorListener as GsonParseError, whose message is either toast text or
 * the SSO marker that suppresses the toast. T must be a BaseJsonBean subtype, because
 * deliverResponse casts to it.
 */
package cn.alvavo.quoteguy.utils.http;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.FileUtils;
import cn.alvavo.quoteguy.utils.HttpUtils;
import cn.alvavo.quoteguy.utils.MessageDialog;
import cn.alvavo.quoteguy.utils.PhoneInfoUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GsonRequest<T> extends Request<T> {
    private static final int TOKENFAILURE = 2011;//token失效
    private static final int SSO = 2012;//异地登入

    public final static String SSOMARK = "SSO";

    private static boolean isShowingAlert = false;

    private Response.Listener<T> mSuccessListener = null;
    private GsonErrorListener mGsonErrorListener = null;
    private Gson mGson = null;
    private Class<T> mClass = null;
    private MessageDialog messageDialog = null;
    private Context mContext = null;
    private Map<String, String> mParams = null;

    public GsonRequest(Context context, int method, String url, Class<T> clazz, Response.Listener<T> listener, GsonErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        FileUtils.saveLog("HTTPURL=" + url);
        mClass = clazz;
        mSuccessListener = listener;
        mGsonErrorListener = errorListener;
        // The MessageDialog handler binds to the constructing thread's Looper. Toasts raised later
        // from parseNetworkResponse on Volley's worker thread therefore show on that thread, so
        // requests must be built on a Looper thread.
        messageDialog = new MessageDialog(context);
        mContext = context;
        mParams = params;
        mGson = new Gson();
        // Each attempt waits up to 90 000 ms and no retry is made, so a slow request fails after
        // one timeout instead of being sent again.
        setRetryPolicy(new DefaultRetryPolicy(90 * 1000, 0, 1.0F));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        // The media type embeds the app version; for version 2.3 it reads
        // application/vnd.quoteguy.v2.3+json.
        headers.put("accept", "application/vnd.quoteguy.v" + AppUtils.getVersion(mContext) + "+json");
        headers.put("User-Agent", HttpUtils.getUserAgentString(mContext));

        // Authorization is added as "Bearer <token>" only when the stored token is non-blank.
        // Without a token the request goes out with no Authorization header.
        if (StringUtils.isNotBlank(SharedPreferencesManager.getInstance().getApiToken(mContext))) {
            headers.put("Authorization", "Bearer " + SharedPreferencesManager.getInstance().getApiToken(mContext));
        }
        headers.put("app-version", AppUtils.getVersion(mContext));
        // 日志中不记录token
        Map<String, String> loggedHeaders = new HashMap<>(headers);
        // Removing the header from a copy keeps it in the map that is actually sent.
        loggedHeaders.remove("Authorization");
        FileUtils.saveLog(loggedHeaders.toString());
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The map the caller passed in is changed in place and gains the device fields. A null map
        // is replaced by a new one that later calls reuse.
        if (mParams == null) {
            mParams = new HashMap<>();
        }
        mParams.put("device", "android");
        // device_token is sent only when the push registration id is non-blank.
        if (StringUtils.isNotBlank(PartnerManager.getInstance().getPushAgentRegistrationId(mContext))) {
            mParams.put("device_token", PartnerManager.getInstance().getPushAgentRegistrationId(mContext));
        }
        mParams.put("udid", PhoneInfoUtils.getUuidFun(mContext));
        mParams.put("osv", Build.VERSION.RELEASE);
        mParams.put("osm", Build.BRAND + " " + Build.MODEL);
        // The cast requires the application object to be AppApplication, or it throws
        // ClassCastException.
        mParams.put("lng", "" + ((AppApplication) mContext.getApplicationContext()).getCurrentLongitude());
        mParams.put("lat", "" + ((AppApplication) mContext.getApplicationContext()).getCurrentlatitude());
        FileUtils.saveLog(mParams.toString());
        return mParams;
    }

    @Override
    protected void deliverResponse(T response) {
        boolean isOpening = true;
        if (mContext instanceof Activity) {
            isOpening = !((Activity) mContext).isFinishing();
        }

        // A response that arrives after the activity began finishing is dropped, and neither
        // listener runs.
        if (isOpening) {
            BaseJsonBean bean = (BaseJsonBean) response;
            if (bean.isResult()) {
                mSuccessListener.onResponse(response);
            } else {
                // Code 2012 sends the SSO marker as the error, so GsonErrorListener shows no toast
                // for it; showAlertDialog runs afterwards.
                if (SSO == bean.getErrcode()) {
                    mGsonErrorListener.onErrorResponse(new GsonParseError(SSOMARK));
                    showAlertDialog(bean.getErrmsg());
                } else if (StringUtils.isNotBlank(bean.getErrmsg())) {
                    mGsonErrorListener.onErrorResponse(new GsonParseError(bean.getErrmsg()));
                } else {
                    mGsonErrorListener.onErrorResponse(new GsonParseError(MessageDialog.DEFAULTMESSAGE));
                }
            }
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        FileUtils.saveLog("StatusCode=" + response.statusCode);
        // Only status 200 is parsed. The charset comes from the Content-Type header, and Volley's
        // parser falls back to ISO-8859-1 when none is given.
        if (response.statusCode == 200) {
            try {
                String jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                FileUtils.saveLog(jsonStr);
                // The cache entry is built from the response headers, so Volley's cache follows
                // the server's caching headers.
                return Response.success(mGson.fromJson(jsonStr, mClass), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Code 1 shows the generic text through the handler.
                messageDialog.showDialogMessage(1);
                Response.error(new GsonParseError(e));
            } catch (Exception e) {
                e.printStackTrace();
                messageDialog.showDialogMessage(1);
                Response.error(new GsonParseError(e));
            }
        } else {
            FileUtils.saveLog("result=" + response.data.toString());
            messageDialog.showDialogMessage(1);
            Response.error(new GsonParseError(response));
        }
        // Failure paths end here, so the error listener receives a GsonParseError that wraps the
        // raw response and has a null message.
        return Response.error(new GsonParseError(response));
    }

    /**
     * 显示提示弹框
     *
     * @param errMsg
     */
    private void showAlertDialog(String errMsg) {
        if (AppUtils.isActivityRun(mContext, HomeActivity.class.getName())) {
        }
    }

    @SuppressWarnings("unchecked")
    private String hashMapToJson(Map data) {
        Gson gson = new Gson();
        return gson.toJson(data);
    }
}
