/*
 * Holds one process-wide Volley RequestQueue behind a singleton, created on first use from the
 * application context. Requests can be tagged with the caller's class name or with a chosen
 * object. cancelAllRequest cancels every queued or running request with that tag, so a screen can
 * drop its own requests.
 */
package cn.alvavo.quoteguy.utils.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyRequestQueueManager {

    private static volatile VolleyRequestQueueManager instance = null;
    private RequestQueue mQueue = null;

    public static VolleyRequestQueueManager getInstance() {
        // Creation runs under the class lock, so concurrent first calls still produce one
        // instance.
        synchronized (VolleyRequestQueueManager.class) {
            if (instance == null) {
                instance = new VolleyRequestQueueManager();
            }
        }
        return instance;
    }

    public RequestQueue getVolleyRequestQueue(Context context) {
        if (mQueue == null) {
            // Using the application context keeps the long-lived queue from holding on to the
            // activity passed in.
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mQueue;
    }

    public <T> void addRequest(Context context, Request<T> request, boolean isSetTag) {
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            if (isSetTag) {
                // The tag is the class name, so every instance of the same activity class shares
                // it, and cancelAllRequest(context) from any of them cancels all of them.
                request.setTag(context.getClass().getName());
            }
            mQueue.add(request);
    }

    public <T> void addRequest(Context context, Request<T> request) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        request.setTag(context.getClass().getName());
        mQueue.add(request);
    }

    public <T> void addRequest(Context context, Request<T> request, Object tag, boolean isSetTag) {
            if (mQueue == null) {
                mQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            if (isSetTag) {
                // With isSetTag false the request keeps whatever tag it already had.
                request.setTag(tag);
            }
            mQueue.add(request);
    }

    public <T> void addRequest(Context context, Request<T> request, Object tag) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        request.setTag(tag);
        mQueue.add(request);
    }

    //取消当前屏幕的所有网络请求
    public void cancelAllRequest(Context context) {
        if (mQueue != null) {
            // This matches only requests tagged with this context's class name, such as those
            // added with addRequest(context, request).
            mQueue.cancelAll(context.getClass().getName());
        }
    }

    public void cancelAllRequest(Object tag) {
        if (mQueue != null) {
            mQueue.cancelAll(tag);
        }
    }
}
