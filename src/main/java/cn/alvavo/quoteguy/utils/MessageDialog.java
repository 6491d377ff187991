/*
 * Shows toasts through a Handler, so callers on any thread can ask for one, and the toast appears
 * on the thread the Handler was bound to. The message's what code chooses the text: 2 gives the
 * network-failure text, 10 shows the string carried in obj, and any other code shows the generic
 * request-error text.
 */
package cn.alvavo.quoteguy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.apache.commons.lang.StringUtils;

/**
 * 用户输出某些重要的消息
 */

public class MessageDialog {
    public static final String DEFAULTMESSAGE = "请求数据异常!";

    private Handler handler = null;
    private Context context;

    public MessageDialog(Context paraContext) {
        // The handler reads context only when a message arrives, so assigning context after this
        // call is fine.
        initMsgHandler();
        context = paraContext;
    }

    //消息框处理
    void initMsgHandler() {
        // Handler() with no Looper binds to the constructing thread's Looper and throws if that
        // thread has none, so this object must be built on a Looper thread such as the main
        // thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        AppUtils.showToast(context, "网络异常,请检查网络连接!");
                        break;

                    case 10:
                        AppUtils.showToast(context, (String) msg.obj);
                        break;
                    default:
                        AppUtils.showToast(context, "请求数据异常!");
                        break;
                }
            }
        };
    }

    public void showDialogMessage(String pstrMessage) {
        Message message = new Message();
        // Null or blank text is sent as code 4, which falls to the generic text.
        if (StringUtils.isNotBlank(pstrMessage)) {
            message.what = 10;
            message.obj = pstrMessage;
        } else {
            message.what = 4;
        }
        handler.sendMessage(message);
    }

    public void showDialogMessage(int itype) {
        Message message = new Message();

        // Every code is sent as given; for example, 1 reaches the default branch and shows the
        // generic text.
        switch (itype) {
            case 1:
                message.what = itype;
                handler.sendMessage(message);
                break;
            case 2:
                message.what = itype;
                handler.sendMessage(message);
                break;
            default:
                message.what = itype;
                handler.sendMessage(message);
                break;
        }
    }
  }
