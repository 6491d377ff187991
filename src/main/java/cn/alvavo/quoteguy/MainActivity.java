/*
 * Runs the launch screen as a chain of steps, each posted to mHandler and run on the main thread.
 * The flow goes: terms dialog (shown once), version request, optional upgrade dialog, then either
 * a splash image for an account that already has an API token or a login request. It always ends
 * in a delayed or immediate START_HOME, which opens HomeActivity and finishes this screen.
 * mSplashData, mTimeInterval and the two dialogs are shared between the network callbacks and the
 * handler. onDestroy cancels the tagged requests and pending messages so no step runs after the
 * screen is gone.
 */
package cn.alvavo.quoteguy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvavo.quoteguy.beans.LoginBean;
import cn.alvavo.quoteguy.beans.VersionBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.common.WebViewActivity;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.CustomProgressDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends Activity{

    /**
     * Each code selects one step in handleMessage. Delaying a message is how the splash wait is
     * timed, and removing it is how the skip button cuts that wait short.
     */
    private static final int HANDLER_MESSAGE_START_APP = 1001;
    private static final int HANDLER_MESSAGE_START_HOME = 1002;
    private static final int HANDLER_MESSAGE_LOGIN_ERROR = 1003;
    public static final int HANDLER_MESSAGE_SHOW_AGREEMENT_DIALOG = 1004;
    private ImageView mSplashIv;
    private View mSkipTv;
    /**
     * Default splash wait in milliseconds, used when no positive server interval is known, for
     * example on the login path.
     */
    private static final int THIS_HOLD_TIME = 2000;
    private Handler mHandler;
    private CustomProgressDialog mProgressDialog;
    /**
     * Made unique per instance in onCreate, so onDestroy cancels only the requests this screen
     * queued.
     */
    private String sVolleyTag = "";
    private Dialog mUpDateDialog;
    /**
     * Filled by the version response. It stays null if that request fails, which makes startApp
     * show the bundled image and the skip button.
     */
    private VersionBean.SplashData mSplashData;
    private int mTimeInterval = THIS_HOLD_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Class name plus the current time, so two instances of this screen never share a request
        // tag.
        sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();
        // When the launcher's MAIN intent reaches an activity that is not the root of its task, it
        // finishes at once. The task's existing activities stay in front and the launch flow does
        // not start a second time.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_main_layout);
        mSplashIv = (ImageView)findViewById(R.id.splash_iv);
        mSkipTv = findViewById(R.id.skip_tv);
        // Every step funnels through this handler, so the callbacks from Volley, Glide and the
        // dialogs only post codes and never run a step directly.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_START_APP:
                        startApp();
                        break;
                    case HANDLER_MESSAGE_LOGIN_ERROR:
                        showLoginErrorDialog();
                        break;
                    case HANDLER_MESSAGE_START_HOME:
                        startHome();
                        break;
                    case HANDLER_MESSAGE_SHOW_AGREEMENT_DIALOG:
                        showAgreementDialog();
                        break;
                    default:
                        break;
                }
            }
        };
        mSkipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping works only after the terms were accepted. Removing the pending
                // START_HOME before sending one immediately stops HomeActivity from being started
                // twice.
                if (mHandler != null && SharedPreferencesManager.getInstance().isHomeAgreementDialogShowed(MainActivity.this)) {
                    mHandler.removeMessages(HANDLER_MESSAGE_START_HOME);
                    mHandler.sendEmptyMessage(HANDLER_MESSAGE_START_HOME);
                }
            }
        });
        // Posted rather than called, so the terms dialog opens after onCreate has returned.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_SHOW_AGREEMENT_DIALOG);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored so the launch flow cannot be left halfway through.
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 取消Request
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        // 取消handler
        if (mHandler != null) {
            // Drops any delayed START_HOME. Without this, HomeActivity could still be opened after
            // this screen was destroyed. The field is then nulled.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        // 取消ProgressDialog
        dismissProgressDialog();
        // 取消更新对话框
        if(mUpDateDialog != null){
            if(mUpDateDialog.isShowing()){
                mUpDateDialog.dismiss();
            }
            mUpDateDialog = null;
        }
    }

    /**
     * A stored API token takes the splash path and missing token takes the login path. On the
     * splash path, a server interval of 3000 replaces the default 2000, while 0 or a negative
     * value keeps 2000.
     */
    private void startApp(){
        if(StringUtils.isNotBlank(SharedPreferencesManager.getInstance().getApiToken(this))){
            if(mSplashData != null){
                if(mSplashData.getTimeInterval() > 0){
                    mTimeInterval = mSplashData.getTimeInterval();
                }
                if(StringUtils.isNotBlank(mSplashData.getImgUrl())){
                    // START_HOME is scheduled from both Glide callbacks, so the screen moves on
                    // whether or not the remote image loads. Returning false lets Glide finish its
                    // normal handling.
                    Glide.with(this).load(mSplashData.getImgUrl()).listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_START_HOME, mTimeInterval);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_START_HOME, mTimeInterval);
                            return false;
                        }
                    }).dontAnimate().into(mSplashIv);
                }else{
                    Glide.with(this).load(R.drawable.img_splash).dontAnimate().into(mSplashIv);
                    mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_START_HOME, mTimeInterval);
                }
            }else{
                // Without server splash data, the bundled image is shown and the skip button is
                // made visible.
                mSkipTv.setVisibility(View.VISIBLE);
                Glide.with(this).load(R.drawable.img_splash).dontAnimate().into(mSplashIv);
                mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_START_HOME, mTimeInterval);
            }
        }else{
            // Without a token there is no timed splash: the image view is shown and the screen
            // waits for login to finish.
            mSplashIv.setVisibility(View.VISIBLE);
            login();
        }
    }

    /**
     * Shows the blocking progress dialog, posts the current city to the login endpoint, and hands
     * success or failure back to the handler. After a success the screen moves on after
     * mTimeInterval, which is 2000 on this path because startApp never updated it.
     */
    private void login(){
        showProgressDialog();
        Map<String, String> params = new HashMap<String, String>();
        // City id and name are sent only when they are not blank, so either key may be missing
        // from the request.
        if (StringUtils.isNotBlank(((AppApplication)getApplicationContext()).getCurrentCity().getId())){
            params.put("city_id", ((AppApplication)getApplicationContext()).getCurrentCity().getId());
        }
        if (StringUtils.isNotBlank(((AppApplication)getApplicationContext()).getCurrentCity().getName())){
            params.put("city_name", ((AppApplication)getApplicationContext()).getCurrentCity().getName());
        }
        GsonRequest<LoginBean> gsonRequest = new GsonRequest<LoginBean>(MainActivity.this, Request.Method.POST, ApiEndpoints.LOGIN,
                LoginBean.class, new Response.Listener<LoginBean>() {

            @Override
            public void onResponse(LoginBean loginBean) {
                // The token and user id are saved before home is scheduled, so the next launch
                // takes the splash path instead of logging in again.
                SharedPreferencesManager.getInstance().setApiToken(MainActivity.this, loginBean.getData().getApiToken());
                SharedPreferencesManager.getInstance().setUserId(MainActivity.this, loginBean.getData().getId());
                mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_START_HOME, mTimeInterval);
                dismissProgressDialog();
            }


        }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError volleyError) {
                // Failure shows the retry dialog, and each retry calls login again with fresh
                // parameters.
                mHandler.sendEmptyMessage(HANDLER_MESSAGE_LOGIN_ERROR);
                dismissProgressDialog();
            }
        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(MainActivity.this, gsonRequest, sVolleyTag);
    }

    /**
     * HomeActivity is started and this screen finishes, so back from home does not return to the
     * splash.
     */
    private void startHome(){
        Intent it = new Intent(MainActivity.this, HomeActivity.class);
        startActivity(it);
        finish();
    }

    private void showLoginErrorDialog(){
        // The dialog cannot be cancelled, so the only way forward is another login attempt.
        new AlertDialog.Builder(this).setCancelable(false).setMessage("通信失败，请重试！").setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                login();
            }
        }).show();
    }

    private void showProgressDialog() {
        // A dialog is reused only while it is shown. dismissProgressDialog sets the field to null,
        // so the next show creates a new one.
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this);
            mProgressDialog.setTouchAble(false);
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Both outcomes continue the flow: a response goes through the upgrade check and an error goes
     * straight to START_APP. Splash data is then simply left null.
     */
    private void versionFun(){
        Map<String,String> parameter = new HashMap<String,String>();
        parameter.put("platform","0");
        GsonRequest<VersionBean> gsonRequest  = new GsonRequest<VersionBean>(this , Request.Method.POST , ApiEndpoints.VERSION,
                VersionBean.class , new Response.Listener<VersionBean>(){

            @Override
            public void onResponse(VersionBean versionBean) {
                // Stored before the upgrade check, so startApp can use it whichever way that check
                // goes.
                mSplashData = versionBean.getData().getSplash();
                upDateFun(versionBean.getData());
            }
        }, new GsonErrorListener() {
            @Override
            public void onGsonErrorRespinse(VolleyError volleyError) {
                mHandler.sendEmptyMessage(HANDLER_MESSAGE_START_APP);
            }
        },parameter);
        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }

    private void upDateFun(final VersionBean.VersionDataBean verBean){
        // Only an upgrade value of 1 shows the dialog. Any other value continues to START_APP.
        if(1 == verBean.getUpgrade()){  //需要更新
            if(null == mUpDateDialog){
                // The dialog is built only when none exists, and the dismiss listener below sets
                // the field back to null.
                mUpDateDialog = new Dialog(this,R.style.cornersDialog);
                mUpDateDialog.setCancelable(false);
                mUpDateDialog.setCanceledOnTouchOutside(false);
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_layout , null);
                if(StringUtils.isNotBlank(verBean.getDesc())){
                    ((TextView)view.findViewById(R.id.desc_tv)).setText(verBean.getDesc());
                }
                ((TextView)view.findViewById(R.id.confirm_tv)).setText("马上升级");
                // When force is 1, the cancel button exits the process instead of continuing.
                if(1 == verBean.getForce()){
                    ((TextView)view.findViewById(R.id.cancel_tv)).setText("退出");
                }else{
                    ((TextView)view.findViewById(R.id.cancel_tv)).setText("下次再说");
                }
                view.findViewById(R.id.confirm_tv).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mUpDateDialog.dismiss();
                        // With a download URL, the update is handed to AppUtils and the process
                        // exits. Without one, the upgrade button behaves like continuing.
                        if(StringUtils.isNotBlank(verBean.getAppUrl())){
                            AppUtils.updateApp(verBean.getAppUrl(), MainActivity.this);
                            System.exit(0);
                        }else{
                            mHandler.sendEmptyMessage(HANDLER_MESSAGE_START_APP);
                        }
                    }
                });
                view.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mUpDateDialog.dismiss();
                        if(1 == verBean.getForce()){
                            System.exit(0);
                        }else{
                            mHandler.sendEmptyMessage(HANDLER_MESSAGE_START_APP);
                        }
                    }
                });

                mUpDateDialog.setContentView(view);
            }
            // Nulling the field on dismiss means a later call builds a new dialog with that call's
            // data.
            mUpDateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mUpDateDialog = null;
                }
            });
            mUpDateDialog.show();
            // After show(), the dialog window is set to wrap its content in both directions.
            WindowManager.LayoutParams  lp =mUpDateDialog.getWindow().getAttributes();
            lp.width= WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mUpDateDialog.getWindow().setAttributes(lp);
        }else{
            mHandler.sendEmptyMessage(HANDLER_MESSAGE_START_APP);
        }
    }

    public void showAgreementDialog(){
        // The stored flag makes the terms dialog appear until it is accepted once. After that,
        // this goes straight to the version check.
        if(!SharedPreferencesManager.getInstance().isHomeAgreementDialogShowed(this)) {
            View viewDialog = View.inflate(this, R.layout.dialog_home_agreement_layout, null);
            TextView cancelTV = (TextView) viewDialog.findViewById(R.id.cancelTV);
            TextView confirmTV = (TextView) viewDialog.findViewById(R.id.confirmTV);
            TextView contentTV = (TextView) viewDialog.findViewById(R.id.contentTV);
            // LinkMovementMethod below replaces this one, and it also routes taps to the two
            // clickable spans.
            contentTV.setMovementMethod(ScrollingMovementMethod.getInstance());
            SpannableString ss = new SpannableString(getString(R.string.dialog_home_agreement_content));
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent it = new Intent(MainActivity.this, WebViewActivity.class);
                    it.putExtra("url", ApiEndpoints.AGREEMENT_URL);
                    it.putExtra("title", "用户服务协议");
                    startActivity(it);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#F57F17"));
                    ds.setUnderlineText(false);
                }
            };
            ClickableSpan agreementNewSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent it = new Intent(MainActivity.this, WebViewActivity.class);
                    it.putExtra("url", ApiEndpoints.AGREEMENT_NEW_URL);
                    it.putExtra("title", "个人信息保护协议");
                    startActivity(it);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#F57F17"));
                    ds.setUnderlineText(false);
                }
            };
            // Each span covers its bracketed title as found with indexOf. The string resource must
            // contain both titles exactly, otherwise indexOf gives -1 and the span range is
            // invalid.
            ss.setSpan(agreementSpan, getString(R.string.dialog_home_agreement_content).indexOf("《用户服务协议》"),
                    getString(R.string.dialog_home_agreement_content).indexOf("《用户服务协议》") + "《用户服务协议》".length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);

            ss.setSpan(agreementNewSpan, getString(R.string.dialog_home_agreement_content).indexOf("《个人信息保护协议》"),
                    getString(R.string.dialog_home_agreement_content).indexOf("《个人信息保护协议》") + "《个人信息保护协议》".length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
            contentTV.setText(ss);
            contentTV.setMovementMethod(LinkMovementMethod.getInstance());
            contentTV.setHighlightColor(Color.TRANSPARENT);
            // Not cancellable, so a button must be chosen, and back is ignored anyway.
            final AlertDialog agreementDialog = new AlertDialog.Builder(this).setCancelable(false).setView(viewDialog).create();
            cancelTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The isShowing check ignores a second tap after the dialog has already been
                    // dismissed.
                    if (agreementDialog.isShowing()) {
                        agreementDialog.dismiss();
                        finish();
                    }
                }
            });
            confirmTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (agreementDialog.isShowing()) {
                        // Accepting saves the flag and starts the partner SDK before the version
                        // check begins, so this initialization runs only after consent.
                        SharedPreferencesManager.getInstance().setHomeAgreementDialogShowed(MainActivity.this);
                        PartnerManager.getInstance().initUmeng(MainActivity.this);
                        agreementDialog.dismiss();
                        versionFun();
                    }
                }
            });
            agreementDialog.show();
        }else{
            versionFun();
        }
    }
}
