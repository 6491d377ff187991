/*
 * Loads the car models of the series whose id arrives in the launching intent, using a POST
 * request, and lists them; tapping a row returns that model to the caller as the activity result.
 * onCreate posts a message to a Handler, which calls getDataFromServer. The response listener
 * stores the list in mListData and posts a second message, which builds the list view, so fetching
 * and building always run in that order. The adapter reads mListData directly, and every request
 * carries sVolleyTag so onDestroy can cancel it.
 */
package cn.alvavo.quoteguy.follows;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.FollowsModelsBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class SelectFollowsModelActivity extends BaseFragmentActivity {

    private static final String LOGTAG = "SelectFollowsModelActivity:";
    private ModelsListAdapter mAdapter;
    private ListView mListView;
    private String sVolleyTag = ""; // 用于取消请求队列
    private Handler mHandler = null;
    private ArrayList<FollowsModelsBean.FollowsModelBean> mListData = null;
    private String mSeriesId = "";

    public static final String INTENT_KEY_SERIES_ID = "series_data";
    public static final String INTENT_KEY_RESULT_OK_DATA = "model_data";
    private static final int HANDLER_MESSAGE_GET_DATA = 1000;
    private static final int HANDLER_MESSAGE_INIT_VIEW = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The class name plus the current time gives instances created at different moments
        // different tags, so a cancel affects only this screen's requests.
        sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();
        setContentView(R.layout.activity_select_follows_model_layout);
        setActionbar("选择车型");

        // Without the extra this is null, and it is sent as series_id exactly as it stands.
        mSeriesId = this.getIntent().getStringExtra(INTENT_KEY_SERIES_ID);

        mHandler = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {

                switch (msg.what) {

                    case HANDLER_MESSAGE_GET_DATA:
                        getDataFromServer();
                        break;
                    case HANDLER_MESSAGE_INIT_VIEW:
                        initView();
                        break;
                    default:
                        break;
                }
            }
        };

        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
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
        // Cancelling by tag before the handler is cleared keeps Volley from delivering listeners
        // for requests still in flight.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();
        // A retry goes through the same handler message as the first load and requests the same
        // series id again.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
    }

    private void getDataFromServer(){
        showLoadingView(true);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("series_id", mSeriesId);

        GsonRequest<FollowsModelsBean> gsonRequest = new GsonRequest<FollowsModelsBean>(this,
                Request.Method.POST, ApiEndpoints.GET_MODEL_LIST,
                FollowsModelsBean.class,
                new Response.Listener<FollowsModelsBean>() {
                    @Override
                    public void onResponse(FollowsModelsBean response) {
                        // With no data object, mListData keeps its old value (null on a first
                        // load), and initView then returns without building anything.
                        if (response.getData() != null) {
                            mListData = response.getData().getFollowsModelsListData();
                        }
                        // The message is only queued, so dismissLoadingView below runs before
                        // initView starts.
                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_VIEW);
                        dismissLoadingView();
                    }
                }, new GsonErrorListener(this){
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                dismissLoadingView();
                // The failure view goes into root_rl, and its retry ends in netWorkFailedRetry.
                showNetWorkFailedView((ViewGroup) findViewById(R.id.root_rl));
            }
        }, params);

        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }

    private void initView(){

        // A null or empty list leaves the ListView with no adapter and no click listener.
        if (mListData == null || mListData.isEmpty()) {
            return;
        }

        showLoadingView(true);

        mListView = (ListView) findViewById(R.id.list_view);
        // The adapter is created once and reused on later loads; it reads the mListData field, so
        // setting it again shows the newest data.
        if (mAdapter == null) {
            mAdapter = new ModelsListAdapter();
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the clicked position is also the index in
                // mListData.
                selectedModel(mListData.get(position));
                PartnerManager.getInstance().umengEvent(SelectFollowsModelActivity.this, "SELECTMODEL-PRESS-MODEL");
            }
        });

        dismissLoadingView();
    }

    private void selectedModel(FollowsModelsBean.FollowsModelBean modelBean){
        if (modelBean == null) {
            return;
        }

        Intent intent = new Intent();
        // The caller reads the chosen bean back under INTENT_KEY_RESULT_OK_DATA in its result
        // handling.
        intent.putExtra(INTENT_KEY_RESULT_OK_DATA, modelBean);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * 初始化Actionbar
     */
    private void setActionbar(String title) {

        View statusBarView = this.findViewById(R.id.statusBarView);

        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        // The spacer view is given the status bar's height so the custom action bar sits below the
        // system bar.
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        this.findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFollowsModelActivity.this.finish();
            }
        });

        // A null, empty or whitespace-only title all show an empty title view.
        if (StringUtils.isNotBlank(title)) {
            ((TextView) this.findViewById(R.id.titleView)).setText(title);
        } else {
            ((TextView) this.findViewById(R.id.titleView)).setText("");
        }
    }

    private class ModelsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows before data arrives lets the adapter be attached safely while the list is
            // still null.
            return mListData != null ? mListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, matching getItem's index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //view为listview_item的根布局
            View view = LayoutInflater.from(SelectFollowsModelActivity.this).inflate(R.layout.activity_select_follows_model_list_item_layout, null);

            TextView yearTv = (TextView) view.findViewById(R.id.year_tv);
            yearTv.setText(mListData.get(position).getYear());

            TextView modelNameTv = (TextView) view.findViewById(R.id.model_name_tv);
            modelNameTv.setText(mListData.get(position).getName());

            TextView priceTv = (TextView) view.findViewById(R.id.price_tv);
            priceTv.setText(mListData.get(position).getPrice());

            View dividerView = view.findViewById(R.id.divider_view);

            // Rows are grouped by runs of equal years. For example, with the years 2019, 2019,
            // 2020, row 0 shows 2019 and no divider, row 1 hides its year and shows a divider, and
            // row 2 shows 2020. StringUtils.equals treats two null years as equal.
            if (position >= 1 && StringUtils.equals(mListData.get(position).getYear(), mListData.get(position-1).getYear())) {
                yearTv.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                yearTv.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
