/*
 * Single-method callback that receives a running transfer count.
 */
package cn.alvavo.quoteguy.utils.http;

public interface ProgressResponseListener {
    // 进行中...
    void transferred(long num);
}
