/*
 * Keeps process-wide state: the current city and coordinates, which other code sets and reads
 * through the accessors, and the activity that is resumed now, which its own lifecycle callbacks
 * track. onCreate registers those callbacks and prepares the app-local broadcast manager before
 * any activity exists. It starts analytics only once the stored agreement flag is set.
 * userBehaviour posts a parameter map to the behaviour endpoint through the shared Volley queue
 * and ignores the reply.
 */
package cn.alvavo.quoteguy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

public class AppApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as an empty CityBean with a null id and name, not as null, so getCurrentCity returns
     * an object until setCurrentCity(null) is called.
     */
    private CityBean mCurrentCity = new CityBean();
    /**
     * Both coordinates stay 0 until their setters are called.
     */
    private double mCurrentLatitude = 0;
    private double mCurrentLongitude = 0;
    /**
     * Written only by onActivityResumed and onActivityPaused; AppUtils.isTopActivity compares
     * against it.
     */
    private Activity mResumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before any activity is created, so the first resumed activity is already
        // recorded.
        registerActivityLifecycleCallbacks(this);
        // Must run before any register or send call on AppLocalBroadcastManager, because those
        // calls use the manager set here.
        AppLocalBroadcastManager.getInstance().init(this);
        // Analytics starts only once the user has accepted the agreement (MainActivity starts it
        // on the first acceptance).
        if (SharedPreferencesManager.getInstance().isHomeAgreementDialogShowed(this)) {
            PartnerManager.getInstance().initUmeng(this);
        }
    }

    public CityBean getCurrentCity() {
        return mCurrentCity;
    }

    public void setCurrentCity(CityBean currentCity) {
        mCurrentCity = currentCity;
    }

    public double getCurrentlatitude() {
        return mCurrentLatitude;
    }

    public void setCurrentlatitude(double latitude) {
        mCurrentLatitude = latitude;
    }

    public double getCurrentLongitude() {
        return mCurrentLongitude;
    }

    public void setCurrentLongitude(double longitude) {
        mCurrentLongitude = longitude;
    }

    /**
     * The activity that is resumed now (on top), or null between two activities.
     */
    public Activity getResumedActivity() {
        return mResumedActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A newly resumed activity always replaces the recorded one.
        mResumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears the field only when the paused activity is the recorded one, so a late pause from
        // another activity cannot wipe the current one.
        if (mResumedActivity == activity) {
            mResumedActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Sends a behaviour record to the server; a failure is not shown to the user.
     */
    public void userBehaviour(Context context, HashMap<String, String> params) {
        // Both listeners are empty, so the response and any error are dropped and the caller gets
        // no result.
        GsonRequest<BaseJsonBean> request = new GsonRequest<BaseJsonBean>(context, Request.Method.POST, ApiEndpoints.USER_BEHAVIOUR,
                BaseJsonBean.class, new Response.Listener<BaseJsonBean>() {
            @Override
            public void onResponse(BaseJsonBean response) {
            }
        }, new GsonErrorListener() {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
            }
        }, params);
        // The request runs on Volley's threads and this method returns at once.
        VolleyRequestQueueManager.getInstance().addRequest(context, request, false);
    }
}
