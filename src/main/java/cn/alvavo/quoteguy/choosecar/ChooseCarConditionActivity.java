/*
 * Lets the user narrow a car search by a price range and by groups of tickable conditions, then
 * shows how many cars match and opens the result screen. On create, a handler message starts
 * getDataFromServer, which posts the incoming find url and fills the condition groups, the initial
 * price range and the match count from the reply. Each release of a range pin, and each tap on a
 * condition cell, calls findFun. findFun posts the current prices and checked ids and stores the
 * count and url that come back. Tapping the confirm text passes the stored url and prices to
 * ChooseCarResultActivity, and every request shares one tag so onDestroy can cancel them together.
 */
package cn.alvavo.quoteguy.choosecar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.ChooseCarConditionBean;
import cn.alvavo.quoteguy.beans.FindCarBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.FullHeightGridView;
import cn.alvavo.quoteguy.widget.rangebar.RangeBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ChooseCarConditionActivity extends BaseFragmentActivity {
    private static final String LOGTAG = "ChooseCarConditionActivity:";
    public static final String INTENT_KEY_RESULT_OK_DATA = "data";
    /**
     * Intent extra key for the search url. It is read in onCreate and reused when starting the
     * result screen.
     */
    public static final String INTENT_KEY_FIND_URL = "find_url";
    private static final int HANDLER_MESSAGE_GET_DATA = 1000;
    private static final int HANDLER_MESSAGE_INIT_VIEW = 1001;
    /**
     * Tag for every Volley request made here, built in onCreate from the class name plus the
     * current time. This lets onDestroy cancel only this instance's requests.
     */
    private String sVolleyTag = "";
    private Handler mHandler = null;
    /**
     * Search url from the starting intent. It is posted to the condition endpoint, replaced by
     * each successful find reply, and handed on to the result screen.
     */
    private String mFindUrl;
    /**
     * Condition groups from the server, shared by findFun and ConditionListAdapter. Their
     * condition beans hold the checked state that grid taps flip in place, so findFun reads the
     * current selection straight from them.
     */
    private ArrayList<ChooseCarConditionBean.ConditionsDataBean> mListData;
    private RangeBar mPriceRange;
    private TextView mChoosePriceTv;
    private TextView mChooseConfirmTv;
    private ListView mListView;

    private View mHeaderView;
    private ConditionListAdapter mAdapter = new ConditionListAdapter();


    /**
     * Pins run over indexes 0 to 101. Index 101 lies above DEFAULT_LIMIT_PRICE, so it means no
     * upper bound and is labelled "100+".
     */
    private static final int DEFAULT_MIN_PRICE = 0;
    private static final int DEFAULT_MAX_PRICE = 101;
    private static final int DEFAULT_LEFT_PRICE = 0;
    private static final int DEFAULT_RIGHT_PRICE = 101;
    private static final int DEFAULT_LIMIT_PRICE = 100;

    /**
     * The selected price range, taken from the pins on release or from the server's initial
     * values. It is sent with each find and passed to the result screen.
     */
    private int mMinPrice = DEFAULT_MIN_PRICE;
    private int mMaxPrice = DEFAULT_MAX_PRICE;
    /**
     * Match count from the latest successful reply, shown on the confirm text.
     */
    private int mCnt=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();
        mFindUrl = getIntent().getStringExtra(INTENT_KEY_FIND_URL);

        setContentView(R.layout.activity_choose_car_condition_layout);
        setActionbar("条件选车");
        setSlidingMenu(false);
        // Only HANDLER_MESSAGE_GET_DATA is handled; other codes are ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case HANDLER_MESSAGE_GET_DATA:
                        getDataFromServer();
                        break;
                    default:
                        break;
                }
            }
        };
        // 初始化控件
        initView();
        // Posting the message runs the first load after onCreate returns, once initView has bound
        // every view the reply handler touches.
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
        // Pending requests are cancelled first so their listeners do not update views of a
        // destroyed activity.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        super.onDestroy();
        if (mHandler != null) {
            // Drops a queued GET_DATA message, for example one posted by a retry, so no load
            // starts after destroy.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    @Override
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();
        // Retry from the network-failed view re-runs the full condition load through the handler.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
    }

    private void initView() {
        // The header holding the range bar and price label is inflated without a parent. It is
        // attached below as a non-selectable list header.
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.activity_choose_car_condition_list_header_view_layout, null);
        mPriceRange = (RangeBar) mHeaderView.findViewById(R.id.choose_price_rangebar);
        mChoosePriceTv = (TextView) mHeaderView.findViewById(R.id.choose_price_tv);
        mPriceRange.setRangePinsByValue(DEFAULT_LEFT_PRICE, DEFAULT_RIGHT_PRICE);
        mPriceRange.setPinTextListener(new RangeBar.OnRangeBarTextListener() {
            @Override
            public String getPinValue(RangeBar rangeBar, int tickIndex) {
                // Labels each tick with its index: tick 40 shows "40", tick 101 shows "100+".
                return tickIndex > DEFAULT_LIMIT_PRICE ? DEFAULT_LIMIT_PRICE + "+" : "" + tickIndex;
            }
        });
        mPriceRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Picks the price text from where the pins sit: 0 and 101 give "价格不限", 0 and 30
                // give "30万以下", 20 and 101 give "20万以上", 10 and 30 give "10-30万".
                if (leftPinIndex <= DEFAULT_MIN_PRICE && rightPinIndex > DEFAULT_LIMIT_PRICE) {
                    mChoosePriceTv.setText("价格不限");
                } else if (leftPinIndex <= DEFAULT_MIN_PRICE && rightPinIndex <= DEFAULT_LIMIT_PRICE) {
                    mChoosePriceTv.setText(rightPinIndex + "万以下");
                } else if (leftPinIndex > DEFAULT_MIN_PRICE && rightPinIndex > DEFAULT_LIMIT_PRICE) {
                    mChoosePriceTv.setText(leftPinIndex + "万以上");
                } else if (leftPinIndex > DEFAULT_MIN_PRICE && rightPinIndex <= DEFAULT_LIMIT_PRICE) {
                    mChoosePriceTv.setText(leftPinIndex + "-" + rightPinIndex + "万");
                }
            }
        });
        mPriceRange.setOnRangeBarActionUpListener(new RangeBar.OnRangeBarActionUpListener() {
            @Override
            public void onActionUp(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Prices are stored and a search is sent only when the finger lifts, not at every
                // step of a drag.
                mMinPrice = leftPinIndex;
                mMaxPrice = rightPinIndex;
                findFun();
            }
        });
        mChooseConfirmTv = (TextView) findViewById(R.id.choose_confirm_tv);
        mChooseConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goFindCarResult();
            }
        });
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.setAdapter(mAdapter);
    }

    private void initViewForData() {
        // Moves the pins to the server's initial range, then refreshes the confirm text from the
        // count the reply just set.
        mPriceRange.setRangePinsByValue(mMinPrice, mMaxPrice);
        findConfirmFun();
    }

    /**
     * 获取服务器数据
     */
    private void getDataFromServer() {
        showLoadingView(true);
        HashMap<String, String> params = new HashMap<>();
        // The url is sent only when it is non-blank; otherwise the post carries no parameters.
        if (StringUtils.isNotBlank(mFindUrl)) {
            params.put("params", mFindUrl);
        }
        GsonRequest<ChooseCarConditionBean> gsonRequest = new GsonRequest<>(this, Request.Method.POST, ApiEndpoints.FIND_CONDITION, ChooseCarConditionBean.class,
                new Response.Listener<ChooseCarConditionBean>() {
                    @Override
                    public void onResponse(ChooseCarConditionBean response) {
                        // The reply's init block supplies the match count and the low and height
                        // bounds, which become the min and max price.
                        mCnt=response.getData().getInit().getCarResult();
                        mMinPrice=response.getData().getInit().getLow();
                        mMaxPrice=response.getData().getInit().getHeight();

                        mListData = response.getData().getConditionsData();
                        // The list is refreshed before the pins are set. The root layout is made
                        // visible only after a successful load.
                        mAdapter.notifyDataSetChanged();
                        initViewForData();
                        findViewById(R.id.root_rl).setVisibility(View.VISIBLE);
                        dismissLoadingView();
                    }
                }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                dismissLoadingView();
                // On failure the content is hidden and the retry view is placed in root_ll. Its
                // retry path leads back to netWorkFailedRetry.
                findViewById(R.id.root_rl).setVisibility(View.GONE);
                showNetWorkFailedView((ViewGroup) findViewById(R.id.root_ll));
            }
        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }

    private void findFun() {
        showLoadingView(false);
        HashMap<String, String> params = new HashMap<>();
        // Prices go out as decimal strings, for example "0" and "101" for the full range.
        params.put("min_price", (mMinPrice+""));
        params.put("max_price", (mMaxPrice+""));
        ArrayList<ChooseCarConditionBean.ConditionBean> conditions;
        // Expects mListData to be filled by getDataFromServer already. Groups with null
        // conditions, or with nothing checked, add no key at all.
        for (int i = 0; i < mListData.size(); i++) {
            conditions = mListData.get(i).getConditions();
            ArrayList<String> selectedIds = new ArrayList<>();
            if (conditions == null) {
                continue;
            }
            for (int j = 0; j < conditions.size(); j++) {
                if (conditions.get(j).isChecked()) {
                    selectedIds.add(conditions.get(j).getId());
                }
            }
            if (!selectedIds.isEmpty()) {
                // The key is the group's type and the value is its checked ids joined by commas,
                // e.g. ids "3" and "7" give "3,7". If two groups share a type, the later one
                // overwrites the earlier.
                params.put(mListData.get(i).getType(), StringUtils.join(selectedIds.toArray(), ","));
            }
        }

        GsonRequest<FindCarBean> gsonRequest = new GsonRequest<>(this, Request.Method.POST, ApiEndpoints.FIND, FindCarBean.class,
                new Response.Listener<FindCarBean>() {
                    @Override
                    public void onResponse(FindCarBean response) {
                        // A successful reply replaces both the count and the search url, so the
                        // result screen opens on the latest selection.
                        mCnt=response.getData().getNum();
                        mFindUrl=response.getData().getUrl();
                        findConfirmFun();
                        dismissLoadingView();
                    }
                }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                dismissLoadingView();
                // The count and url are of the earlier selection: no results until a find succeeds.
                mChooseConfirmTv.setEnabled(false);
            }
        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }
    private void findConfirmFun(){
        // A count of zero or below is shown as 0. The confirm text is enabled in both branches.
        if(mCnt>0){
            mChooseConfirmTv.setText("找到了"+mCnt+"款车，去看看");
            mChooseConfirmTv.setEnabled(true);
        }else{
            mChooseConfirmTv.setText("找到了0款车，去看看");
            mChooseConfirmTv.setEnabled(true);
        }
    }

    /**
     * Builds one row per condition group, inflating a new view on every call. Each row gets a
     * fresh ChooseConditionAdapter over that group's own list of conditions.
     */
    private class ConditionListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListData != null ? mListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(ChooseCarConditionActivity.this).inflate(R.layout.activity_choose_car_condition_list_item_view_layout, parent, false);
            final ChooseCarConditionBean.ConditionsDataBean bean = mListData.get(position);
            ((TextView) itemView.findViewById(R.id.type_name_tv)).setText(bean.getTypeName());
            FullHeightGridView gv = (FullHeightGridView) itemView.findViewById(R.id.data_gv);
            final ChooseConditionAdapter adapter = new ChooseConditionAdapter(bean.getConditions());
            gv.setAdapter(adapter);
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position here is the cell's index in the grid, which hides the row
                    // position. Flipping the bean redraws the grid and sends a new search with the
                    // changed selection.
                    bean.getConditions().get(position).setChecked(!bean.getConditions().get(position).isChecked());
                    adapter.notifyDataSetChanged();
                    findFun();
                }
            });
            return itemView;
        }
    }

    private class ChooseConditionAdapter extends BaseAdapter {
        ArrayList<ChooseCarConditionBean.ConditionBean> data = null;

        public ChooseConditionAdapter(ArrayList<ChooseCarConditionBean.ConditionBean> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // A null or empty list shows no cells.
            return (data == null || data.isEmpty()) ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the holder saved in the view tag, so findViewById runs only
            // when a cell is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseCarConditionActivity.this).inflate(R.layout.view_choose_car_gridview_item_layout, parent, false);
                holder = new ViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.choose_item_layout);
                holder.itemText = (TextView) convertView.findViewById(R.id.choose_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ChooseCarConditionBean.ConditionBean item = data.get(position);
            if (item != null) {
                holder.itemText.setText(item.getName());
                // Checked cells get the pressed background and blue text; unchecked cells get the
                // normal background and dark text.
                if (item.isChecked()) {
                    holder.itemLayout.setBackgroundResource(R.drawable.table_btn2_storke_corners_bg_p);
                    holder.itemText.setTextColor(getResources().getColor(R.color.blue_color7));
                } else {
                    holder.itemLayout.setBackgroundResource(R.drawable.table_btn2_storke_corners_bg_n);
                    holder.itemText.setTextColor(getResources().getColor(R.color.black_color_word2));
                }
            }
            return convertView;
        }

        private class ViewHolder {
            private View itemLayout;
            private TextView itemText;
        }
    }

    private void goFindCarResult() {
        // Records the result-selection event through PartnerManager before navigating.
        PartnerManager.getInstance().umengEvent(ChooseCarConditionActivity.this, "CON-SELECT-RESULT");
        Intent it = new Intent(ChooseCarConditionActivity.this, ChooseCarResultActivity.class);
        it.putExtra(INTENT_KEY_FIND_URL, mFindUrl);
        it.putExtra("max_price", mMaxPrice);
        it.putExtra("min_price", mMinPrice);
        // If the result activity is already in the task, the activities above it are cleared
        // instead of a new copy being stacked on top.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    /**
     * Sizes the status-bar spacer to the real status bar height and makes the home-as-up view
     * finish this screen. A blank title shows empty text.
     */
    private void setActionbar(String title) {
        //设置状态栏高度
        View statusBarView = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(
                getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        View actionbarHomeAsUp = findViewById(R.id.homeAsUpView);
        actionbarHomeAsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (StringUtils.isNotBlank(title)) {
            ((TextView) findViewById(R.id.titleView)).setText(title);
        } else {
            ((TextView) findViewById(R.id.titleView)).setText("");
        }
    }
}
