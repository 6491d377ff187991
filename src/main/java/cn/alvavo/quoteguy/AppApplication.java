package cn.alvavo.quoteguy;

import android.app.Application;
import android.content.Context;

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

public class AppApplication extends Application {

    private CityBean mCurrentCity = new CityBean();
    private double mCurrentLatitude = 0;
    private double mCurrentLongitude = 0;

    @Override
    public void onCreate() {
        super.onCreate();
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
     * Sends a behaviour record to the server; a failure is not shown to the user.
     */
    public void userBehaviour(Context context, HashMap<String, String> params) {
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
        VolleyRequestQueueManager.getInstance().addRequest(context, request, false);
    }
}
