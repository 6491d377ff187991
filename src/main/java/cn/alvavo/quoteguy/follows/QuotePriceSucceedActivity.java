/*
 * Shows a confirmation screen after a quote request, titled with the car name from the intent or a
 * fixed default when that is blank. The confirm button and the up arrow both call submit, which
 * opens HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and an "index" extra of 0.
 */
package cn.alvavo.quoteguy.follows;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;

import org.apache.commons.lang.StringUtils;

public class QuotePriceSucceedActivity extends Activity {

    public static final String INTENT_KEY_CAR_NAME = "car_name";

    private View mConfirmTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quote_price_succeed_layout);

        String carName = getIntent().getStringExtra(INTENT_KEY_CAR_NAME);
        // A blank or missing name becomes the fixed default, so setActionbar always receives
        // nonblank text from here.
        if (StringUtils.isBlank(carName)) {
            carName = "询价成功";
        }

        setActionbar(carName);

        mConfirmTv = findViewById(R.id.confirm_tv);
        mConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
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

    private void setActionbar(String title) {

        // 位于StatusBar的View
        View statusBarView = findViewById(R.id.statusBarView);
        // The spacer view is set to the status bar's height so the custom title bar sits just
        // below the system status bar.
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        if (StringUtils.isNotBlank(title)) {
            ((TextView) findViewById(R.id.titleView)).setText(title);
        } else {
            ((TextView) findViewById(R.id.titleView)).setText("");
        }
    }

    private void submit() {
        Intent it = new Intent(QuotePriceSucceedActivity.this, HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomeActivity in the
        // task, this screen included, instead of stacking a new home screen on top.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("index", 0);
        startActivity(it);
    }
}
