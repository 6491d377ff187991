/*
 * Shows a bottom-anchored form for requesting a price quote on one car model, then posts the
 * buyer's details to the ask-price endpoint. The name and phone come from shared preferences, and
 * they are saved back only after a successful reply, so the next visit starts prefilled. Changing
 * the city is a round trip: SelectCityActivity returns its choice to onActivityResult, which
 * passes it to selectedCity. submit runs all its checks before showing the progress dialog and
 * queuing a Volley request under a per-instance tag. On success it broadcasts a follows change,
 * opens QuotePriceSucceedActivity and closes the form; onDestroy cancels any request still pending
 * under that tag.
 */
package cn.alvavo.quoteguy.follows;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.FollowsCitiesBean;
import cn.alvavo.quoteguy.choosecar.SeriesDetailActivity;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.common.WebViewActivity;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.StrUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.CustomProgressDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class QuotePriceInputActivity extends Activity {

    public static final String INTENT_KEY_SERIES_NAME = "series_name";
    public static final String INTENT_KEY_MODEL_NAME = "model_name";
    public static final String INTENT_KEY_MODEL_ID = "model_id";
    public static final String INTENT_KEY_CITY_INFO = "city_info";
    public static final String INTENT_KEY_TRAIL_PAGE = "trail_page";
    public static final String INTENT_KEY_SOURCE_CLASS_NAME = "source_class_name";

    private String mSourceClassName = "";
    private String sVolleyTag = "";

    private String mSeriesName;
    private String mModelName;
    private String mModelId;
    private CityBean mCityInfo;

    private String mQuoteName;
    private String mQuotePhone;
    private String mCarName;

    private TextView mTitleTv;
    private TextView mCarNameTv;
    private View mChangeCityTv;
    private TextView mCityNameTv;
    private EditText mNameEt;
    private EditText mPhoneEt;
    private CheckBox mReplaceCb;
    private RadioButton mFullRb;
    private RadioButton mLoanRb;
    private TextView mAgreementTv;
    private TextView mAgreementNewTv;
    private View mConfirmTv;
    private View mAgrreementLL;
    private CheckBox mAgrreementCB;

    private CustomProgressDialog mProgressDialog;

    private static final int HANDLER_MESSAGE_SHOW_SOFT_INPUT = 1000;
    private static final int HANDLER_MESSAGE_HIDE_SOFT_INPUT = 1001;
    private Handler mHandler = null;

    private static final int START_SELECT_FOLLOW_CITY_REQUEST_CODE = 1001;

    private int mTrailPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class name plus the current time gives each instance its own tag, so onDestroy
        // cancels only this screen's requests and leaves other screens' requests queued.
        sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();// VolleyRequestQueueManager中使用的TAG

        setContentView(R.layout.activity_quote_price_input_layout);

        // A full-width window sized to its content and pinned to the bottom makes this activity
        // look like a sheet over the previous screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        mHandler = new Handler() {
            @SuppressWarnings("unused")
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {

                }

            }
        };

        // Any of these extras may be absent and so be null; initView falls back from model name to
        // series name, and submit rejects a missing city.
        mSeriesName = getIntent().getStringExtra(INTENT_KEY_SERIES_NAME);
        mModelName = getIntent().getStringExtra(INTENT_KEY_MODEL_NAME);
        mModelId = getIntent().getStringExtra(INTENT_KEY_MODEL_ID);
        mCityInfo = (CityBean) getIntent().getSerializableExtra(INTENT_KEY_CITY_INFO);
        mSourceClassName = getIntent().getStringExtra(INTENT_KEY_SOURCE_CLASS_NAME);
        // When the extra is absent the trail page defaults to 0, and submit sends it as the string
        // "0".
        mTrailPage = getIntent().getIntExtra(INTENT_KEY_TRAIL_PAGE, 0);

        // These values are written only by a successful submit, so they are blank until the first
        // quote request succeeds.
        mQuoteName = SharedPreferencesManager.getInstance().getQuotePriceName(this);
        mQuotePhone = SharedPreferencesManager.getInstance().getQuotePricePhone(this);

        initView();

        // The analytics event names here and in the listeners are passed to PartnerManager as
        // plain strings.
        PartnerManager.getInstance().umengEvent(this, "ASKPRICE-LOAD");
    }

    @Override
    protected void onResume() {
        super.onResume();
        PartnerManager.getInstance().umengOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PartnerManager.getInstance().umengOnPause(this);
    }

    @Override
    protected void onDestroy() {
        // 取消所有volley请求
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);

        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // A dialog left showing when a request is still pending is dismissed here, so its window
        // does not outlive the activity.
        dismissProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results with RESULT_OK are handled here; any other result code goes to super, while
        // an OK result with an unknown request code is dropped.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case START_SELECT_FOLLOW_CITY_REQUEST_CODE:
                    // The city picker returns its choice under the "city_data" key; selectedCity
                    // ignores a null or incomplete city.
                    CityBean cityBean = (CityBean) data.getSerializableExtra("city_data");
                    selectedCity(cityBean);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing zero for both animations closes the sheet with no transition.
        overridePendingTransition(0, 0);
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mCarNameTv = (TextView) findViewById(R.id.series_name_tv);
        mChangeCityTv = findViewById(R.id.change_city_tv);
        mCityNameTv = (TextView) findViewById(R.id.city_name_tv);
        mNameEt = (EditText) findViewById(R.id.name_et);
        mPhoneEt = (EditText) findViewById(R.id.phone_et);
        mReplaceCb = (CheckBox) findViewById(R.id.replace_cb);
        mFullRb = (RadioButton) findViewById(R.id.full_rb);
        mLoanRb = (RadioButton) findViewById(R.id.loan_rb);
        mAgreementTv = (TextView) findViewById(R.id.agreement_tv);
        mAgreementNewTv = (TextView) findViewById(R.id.agreement_new_tv);
        mConfirmTv = findViewById(R.id.confirm_tv);
        mAgrreementLL = findViewById(R.id.agrreement_ll);
        mAgrreementCB = (CheckBox) findViewById(R.id.agrreement_cb);

        // The title asks the user to complete the details when either stored value is blank, and
        // to confirm them when both are present.
        if (StringUtils.isBlank(mQuoteName) || StringUtils.isBlank(mQuotePhone)) {
            mTitleTv.setText("完善购车信息");
        } else {
            mTitleTv.setText("确认购车信息");
        }

        // The model name wins over the series name; if both are blank, mCarName stays null and the
        // text view shows nothing.
        if (StringUtils.isNotBlank(mModelName)) {
            mCarName = mModelName;
        } else if (StringUtils.isNotBlank(mSeriesName)) {
            mCarName = mSeriesName;
        }

        mCarNameTv.setText(mCarName);

        // A city is shown only when both its name and its id are nonblank; otherwise submit later
        // asks the user to pick one.
        if (mCityInfo != null && StringUtils.isNotBlank(mCityInfo.getName()) && StringUtils.isNotBlank(mCityInfo.getId())) {
            mCityNameTv.setText(mCityInfo.getName());
        }

        mChangeCityTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event name carries a series-detail prefix only when the caller passed
                // SeriesDetailActivity's simple name as the source.
                if (StringUtils.equals(mSourceClassName, SeriesDetailActivity.class.getSimpleName())) {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "SERIESINFO-ASKPRICE-CHANGE-CITY");
                } else {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "ASKPRICE-CHANGE-CITY");
                }
                changeCity();
            }
        });

        // The fields are cleared first and then get the stored value only when it is nonblank, so
        // a blank stored value leaves them empty.
        mNameEt.setText("");

        if (StringUtils.isNotBlank(mQuoteName)) {
            mNameEt.append(mQuoteName);
        }

        mPhoneEt.setText("");

        if (StringUtils.isNotBlank(mQuotePhone)) {
            mPhoneEt.append(mQuotePhone);
        }

        // The form always opens with trade-in off and full payment selected, whatever the user
        // chose last time.
        mReplaceCb.setChecked(false);
        mFullRb.setChecked(true);
        mLoanRb.setChecked(false);

        mReplaceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (StringUtils.equals(mSourceClassName, SeriesDetailActivity.class.getSimpleName())) {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "SERIESINFO-ASKPRICE-REPLACE");
                } else {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "ASKPRICE-REPLACE");
                }
            }
        });

        // This listener fires on every change of the loan button's checked state, both checking
        // and unchecking it, so the event is logged either way.
        mLoanRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (StringUtils.equals(mSourceClassName, SeriesDetailActivity.class.getSimpleName())) {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "SERIESINFO-ASKPRICE-LOAN");
                } else {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "ASKPRICE-LOAN");
                }
            }
        });

        mConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.equals(mSourceClassName, SeriesDetailActivity.class.getSimpleName())) {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "SERIESINFO-ASKPRICE-CONFORM");
                } else {
                    PartnerManager.getInstance().umengEvent(QuotePriceInputActivity.this, "ASKPRICE-CONFORM");
                }
                submit();
            }
        });

        mAgreementTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementClick();
            }
        });

        mAgreementNewTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreementNewClick();
            }
        });

        // Tapping anywhere in the agreement row toggles the checkbox, not only the box itself.
        mAgrreementLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAgrreementCB.setChecked(!mAgrreementCB.isChecked());
            }
        });
    }

    private void changeCity() {
        Intent it = new Intent(QuotePriceInputActivity.this, SelectCityActivity.class);
        startActivityForResult(it, START_SELECT_FOLLOW_CITY_REQUEST_CODE);
    }

    private void selectedCity(CityBean city) {
        // A null city, or one with a blank id or name, leaves the current city and label
        // unchanged.
        if (city == null || StringUtils.isBlank(city.getId()) || StringUtils.isBlank(city.getName())) {
            return;
        } else {
            mCityInfo = city;
            mCityNameTv.setText(city.getName());
        }
    }

    private void agreementClick() {
        Intent it = new Intent(QuotePriceInputActivity.this, WebViewActivity.class);
        it.putExtra("title", "用户服务协议");
        it.putExtra("url", ApiEndpoints.AGREEMENT_URL);
        startActivity(it);
    }

    private void agreementNewClick() {
        Intent it = new Intent(QuotePriceInputActivity.this, WebViewActivity.class);
        it.putExtra("title", "个人信息保护协议");
        it.putExtra("url", ApiEndpoints.AGREEMENT_NEW_URL);
        startActivity(it);
    }

    private void submit(){
        // The checks run in a fixed order: agreement, city, name, phone. The first failure shows a
        // toast and returns before the dialog or request is created.
        if(!mAgrreementCB.isChecked()){
            Toast.makeText(this, "请同意《用户服务协议》和《个人信息保护协议》", Toast.LENGTH_SHORT).show();
            return;
        }

        if(mCityInfo == null || StringUtils.isBlank(mCityInfo.getId()) || StringUtils.isBlank(mCityInfo.getName())){
            AppUtils.showToast(QuotePriceInputActivity.this, "请选择城市");
            return;
        }

        final String name = StringUtils.trimToEmpty(mNameEt.getText().toString());
        if (StringUtils.isBlank(name)) {
            AppUtils.showToast(QuotePriceInputActivity.this, "请输入姓名");
            return;
        }
        // The trimmed name must have at least two characters and pass StrUtils.isChinese; a single
        // character fails here even if it passes that check.
        if ((name.length() < 2) || (!StrUtils.isChinese(name))) {
            AppUtils.showToast(QuotePriceInputActivity.this, "姓名必须为2-5个汉字");
            return;
        }

        final String phone = StringUtils.trimToEmpty(mPhoneEt.getText().toString());
        if (StringUtils.isBlank(phone)) {
            AppUtils.showToast(QuotePriceInputActivity.this, "请输入手机号码");
            return;
        }
        if (!StrUtils.isMobileNumber(phone)) {
            AppUtils.showToast(QuotePriceInputActivity.this, "请输入正确的手机号码");
            return;
        }

        // The dialog is shown only after all checks pass; the success listener and the error
        // listener each dismiss it.
        showProgressDialog();

        HashMap<String, String> params = new HashMap<>();
        // model_id is copied straight from the intent extra, so it is null when the caller did not
        // supply it.
        params.put("model_id", mModelId);
        if(mCityInfo != null) {
            if(StringUtils.isNotBlank(mCityInfo.getId())) {
                params.put("city_id", mCityInfo.getId());
            }
            if(StringUtils.isNotBlank(mCityInfo.getName())) {
                params.put("city_name", mCityInfo.getName());
            }
        }
        params.put("phone", phone);
        params.put("nickname", name);
        // The loan and trade-in choices become codes: loan selected sends loan "1" and full
        // payment sends "2"; a checked trade-in box sends replace "1" and an unchecked one sends
        // "0".
        params.put("loan", mLoanRb.isChecked() ? "1" : "2");
        params.put("replace", mReplaceCb.isChecked() ? "1" : "0");
        params.put("source", "AppQuote-Android");
        params.put("trail_page", mTrailPage +"");
        // The reply is parsed as FollowsCitiesBean, but the success path never reads it; reaching
        // onResponse is treated as success.
        GsonRequest<FollowsCitiesBean> gsonRequest = new GsonRequest<>(QuotePriceInputActivity.this, Request.Method.POST, ApiEndpoints.ASK_PRICE, FollowsCitiesBean.class, new Response.Listener<FollowsCitiesBean>() {
            @Override
            public void onResponse(FollowsCitiesBean response) {

                // Saving only here means a failed request leaves the stored name and phone as they
                // were.
                SharedPreferencesManager.getInstance().saveQuotePriceName(QuotePriceInputActivity.this, name);
                SharedPreferencesManager.getInstance().saveQuotePricePhone(QuotePriceInputActivity.this, phone);
                // Other screens listening for this local broadcast learn that the follow list has
                // changed.
                AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");

                Intent it = new Intent(QuotePriceInputActivity.this, QuotePriceSucceedActivity.class);
                // The success screen receives the series name, not mCarName, and shows its default
                // title when this is blank.
                it.putExtra(QuotePriceSucceedActivity.INTENT_KEY_CAR_NAME, mSeriesName);
                QuotePriceInputActivity.this.startActivity(it);

                dismissProgressDialog();

                // Finishing after starting the success screen removes the form, so Back from the
                // success screen does not return to it.
                QuotePriceInputActivity.this.finish();
            }
        }, new GsonErrorListener(QuotePriceInputActivity.this) {

            @Override
            public void onGsonErrorRespinse(VolleyError volleyError) {
                // On error only the dialog goes away; the form keeps its input so the user can
                // submit again.
                dismissProgressDialog();
            }
        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(QuotePriceInputActivity.this, gsonRequest, sVolleyTag);
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this);
            mProgressDialog.setTouchAble(false);
        }
        mProgressDialog.show();
    }

    /**
     * Nulling the reference after dismissing means the next showProgressDialog builds a new
     * dialog.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }
}
