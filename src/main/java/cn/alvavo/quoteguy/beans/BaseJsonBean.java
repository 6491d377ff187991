/*
 * Envelope fields that the response beans inherit: a success flag, the numeric error code read
 * from the error_code key, and a message.
 */
package cn.alvavo.quoteguy.beans;

/**
 * 基类
 */
public class BaseJsonBean {

    private boolean result;
    private int error_code;
    private String message;

    public boolean isResult() {
        return result;
    }

    //errcode错误码
    public int getErrcode() {
        return error_code;
    }

    //errmsg错误信息
    public String getErrmsg() {
        return message;
    }

}
