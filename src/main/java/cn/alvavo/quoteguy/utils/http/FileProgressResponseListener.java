/*
 * Adapts the transferred callback for subclasses. Each count received is kept as the latest
 * progress and passed unchanged to onProgressRespinse.
 */
package cn.alvavo.quoteguy.utils.http;

import android.content.Context;

public abstract class FileProgressResponseListener implements ProgressResponseListener {
    private Context mContext=null;
    private long progress;
    public abstract void onProgressRespinse(long progress);

    public FileProgressResponseListener(Context context){
        super();
        mContext=context;
        progress=0;
    }
    @Override
    public void transferred(long num) {
        progress=num;
        onProgressRespinse(num);
    }
}
