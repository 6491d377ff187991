/*
 * Base Volley error listener. It shows a toast for the failure and then hands the error to the
 * subclass, and it skips both when the owning activity is finishing. A toast appears only when a
 * context was given and, for an activity, only while it is on top. The subclass callback still
 * runs when the toast is skipped.
 */
package cn.alvavo.quoteguy.utils.http;

import android.app.Activity;
import android.content.Context;

import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.HttpUtils;
import cn.alvavo.quoteguy.utils.MessageDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 返回类，错误回调类
 */
public abstract class GsonErrorListener implements Response.ErrorListener {

    public abstract void onGsonErrorRespinse(VolleyError error);

    private Context mContext = null;

    public static final int NEED_LOGIN_STATUS_CODE = 401;

    private static boolean isShowingAlert = false;

    private MessageDialog messageDialog = null;

    public GsonErrorListener(Context context) {
        super();
        mContext = context;
        messageDialog = new MessageDialog(mContext);
    }

    /**
     * Without a context no toast can show; only onGsonErrorRespinse is called.
     */
    public GsonErrorListener() {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        boolean isOpening = true;
        if (mContext != null && mContext instanceof Activity) {
            isOpening = !((Activity) mContext).isFinishing();
        }
        if (isOpening) {
            if (mContext != null && HttpUtils.isShowVollyErrorToast(mContext)) {
                // A parse error carries its toast text as its message. The SSO marker sent by
                // GsonRequest gets no toast.
                if (error instanceof GsonParseError) {
                    if (!GsonRequest.SSOMARK.equalsIgnoreCase(error.getMessage())) {
                        messageDialog.showDialogMessage(error.getMessage());
                    }
                } else if (error.networkResponse != null) {
                    if (NEED_LOGIN_STATUS_CODE == error.networkResponse.statusCode) {
                        //未登录
                        showNeedLoginAlertDialog();
                    }
                    // Any other HTTP status shows the generic text. With no response at all, code
                    // 2 gives the network text.
                    if (NEED_LOGIN_STATUS_CODE != error.networkResponse.statusCode) {
                        messageDialog.showDialogMessage(1);
                    }
                } else {
                    messageDialog.showDialogMessage(2);
                }
            }
            onGsonErrorRespinse(error);
        }
    }

    private synchronized void showNeedLoginAlertDialog() {
        if (!isShowingAlert && AppUtils.isTopActivity(mContext)) {
        }
    }
}
