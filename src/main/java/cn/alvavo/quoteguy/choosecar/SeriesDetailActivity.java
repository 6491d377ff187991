/*
 * Shows one car series and its models for a chosen city. onCreate reads the series name and id
 * from the launching intent and the city from the application, then builds a list whose header
 * holds the city row, picture, guidance price, follow button and a strip of year buttons. It posts
 * a message so the handler calls getDataFromServer. The reply is stored in mData, and
 * initViewForData binds the header. setCurrentYearModelFun then rebuilds mListData, the adapter's
 * source, from mData's models filtered by the selected year. Follow, unfollow and per-model follow
 * requests update mData and broadcast a follows-changed notice, a city-selected broadcast with a
 * new city name reloads the screen, and every request carries sVolleyTag so onDestroy can cancel
 * it.
 */
package cn.alvavo.quoteguy.choosecar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.FollowBrowseModelBean;
import cn.alvavo.quoteguy.beans.SeriesDetailBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.follows.QuotePriceInputActivity;
import cn.alvavo.quoteguy.follows.SelectCityActivity;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.share.ShareDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class SeriesDetailActivity extends BaseFragmentActivity {

    /**
     * The handler built in onCreate acts only on this code, by running getDataFromServer. It is
     * sent at startup, on network retry and after a city change.
     */
    private static final int HANDLER_MESSAGE_GET_INIT_DATA = 1000;
    private static final int HANDLER_MESSAGE_GET_MORE_DATA = 1001;

    public static final String INTENT_KEY_SERIES_NAME = "series_name";
    public static final String INTENT_KEY_SERIES_ID = "series_id";
    private static final int START_SELECT_FOLLOW_CITY_REQUEST_CODE = 1001;

    private static final String LOGTAG = "SeriesDetailActivity:";

    /**
     * Set in onCreate from the class name plus the current time and attached to every request
     * queued here, so onDestroy can cancel this instance's requests by tag.
     */
    private String sVolleyTag = "";

    private String mSeriesName = "";
    private String mSeriesId = "";
    /**
     * mCityName and mCityId start as the application's current city and are replaced only by
     * selectedCity. Each request sends them as city_name and city_id, but only when they are not
     * blank.
     */
    private String mCityName = "";
    private String mCityId = "";
    private Handler mHandler = null;
    private View mCityLl;
    private TextView mCityNameTv;
    private ImageView mSeriesPicIv;
    private TextView mFollowTv;
    private TextView mSeriesNameTv;
    private TextView mGuidancePriceTv;
    private LinearLayout mSeriesYearsLl;
    private View mShareView;
    private View mGoHomeIv;
    private View mGoTopIv;
    /**
     * Also indexes both mData.getYears() and the children of mSeriesYearsLl, since year button i
     * is tagged with i. It is reset to 0 on every data bind.
     */
    private int mCurrentYearIndex = 0; //0代表显示所有年代款
    /**
     * Stays null until the first successful load. initViewForData, setCurrentYearModelFun and
     * changeFollowState dereference it, so they must run only after a response.
     */
    private SeriesDetailBean.SeriesDataBean mData;

    private ListView mListView;
    private View mHeaderView;

    private ModelListAdapter mAdapter = new ModelListAdapter();
    /**
     * Rows the adapter shows. It is a shallow clone of mData's model list, so filtering removes
     * entries without touching mData, but the model beans themselves are shared with it.
     */
    private ArrayList<SeriesDetailBean.ModelDataBean> mListData = new ArrayList<>();
    /**
     * Registered in onCreate and unregistered in onDestroy. It receives the city picked on the
     * city selection screen.
     */
    private CityChangedBroadcastReceiver mCityChangedBroadcastReceiver = new CityChangedBroadcastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();

        mSeriesName = getIntent().getStringExtra(INTENT_KEY_SERIES_NAME);
        mSeriesId = getIntent().getStringExtra(INTENT_KEY_SERIES_ID);

        // Assumes the application always has a current city. Its id and name seed the first
        // request.
        mCityId = ((AppApplication) getApplication()).getCurrentCity().getId();
        mCityName = ((AppApplication) getApplication()).getCurrentCity().getName();

        setContentView(R.layout.activity_series_detail_layout);

        // Must follow setContentView, because setActionbar looks up the status bar spacer, title
        // and share views in that layout.
        setActionbar(mSeriesName);

        // A no-argument Handler binds to the looper of the creating thread, here the main thread,
        // so getDataFromServer and the UI updates that follow it run on the UI thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_GET_INIT_DATA:
                        getDataFromServer();
                        break;
                    default:
                        break;
                }
            }
        };

        initView();
        // The load is posted rather than called, so it runs on a later pass of the main looper
        // after onCreate returns and the views from initView exist.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
        AppLocalBroadcastManager.getInstance().registerReceiver(mCityChangedBroadcastReceiver, "app_broadcast_selected_city");
        PartnerManager.getInstance().umengEvent(this, "SERIESINFO-DETAIL-LOAD");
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
        // Pending requests are cancelled first, so no response callback touches views after
        // destruction. Queued handler messages are then dropped and the handler nulled, so a
        // pending load message cannot start a new request.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        super.onDestroy();
        AppLocalBroadcastManager.getInstance().unregisterReceiver(mCityChangedBroadcastReceiver);
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();
        // Retries by sending the same load message used at startup, which repeats the whole
        // request with the current city.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
    }

    /**
     * Builds only the views that exist before any data arrives. Data-dependent binding and the
     * listeners for the city row, follow button, year strip and scrolling are left to
     * initViewForData.
     */
    private void initView() {

        mListView = (ListView) findViewById(R.id.list_view);

        mGoHomeIv = findViewById(R.id.go_home_iv);
        mGoHomeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHomeFun();
            }
        });

        // The header is inflated without a parent and later given to the ListView, so it scrolls
        // with the rows instead of staying fixed.
        mHeaderView = View.inflate(this, R.layout.activity_series_detail_list_header_view_layout, null);

        mCityLl = mHeaderView.findViewById(R.id.city_ll);
        mCityNameTv = (TextView) mHeaderView.findViewById(R.id.city_name_tv);

        mSeriesPicIv = (ImageView) mHeaderView.findViewById(R.id.series_pic_iv);

        mFollowTv = (TextView) mHeaderView.findViewById(R.id.follow_tv);
        mSeriesNameTv = (TextView) mHeaderView.findViewById(R.id.series_name_tv);
        mGuidancePriceTv = (TextView) mHeaderView.findViewById(R.id.guidance_price_tv);
        mSeriesYearsLl = (LinearLayout) mHeaderView.findViewById(R.id.series_years_ll);

        mCityNameTv.setText(mCityName);
        mSeriesNameTv.setText(mSeriesName);

        // Added before setAdapter with isSelectable false, so tapping the header is not a list
        // click. ListView positions such as firstVisibleItem count the header as position 0, while
        // adapter positions start at the first model row.
        mListView.addHeaderView(mHeaderView, null, false);

        if (null == mAdapter) {
            mAdapter = new ModelListAdapter();
        }
        mListView.setAdapter(mAdapter);

        mGoTopIv = findViewById(R.id.go_top_iv);
        mGoTopIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goTopFun();
            }
        });
        // Hidden at first. The scroll listener set in initViewForData shows it once the header has
        // moved off the top.
        mGoTopIv.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after every successful load, including reloads after a city change, so each listener
     * here is replaced rather than added again. It rebuilds the year strip, resets the filter to
     * all years and applies it through setCurrentYearModelFun.
     */
    private void initViewForData() {

        // Set only here, so the city row does nothing until the first response has arrived.
        mCityLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCity();
            }
        });

        mSeriesNameTv.setText(mData.getSeries().getName());

        // Loads with the application context, so the load is not tied to this activity's
        // lifecycle. The default background colour shows while loading, and dontAnimate skips the
        // fade-in.
        Glide.with(getApplication()).load(mData.getSeries().getSeriesPic()).placeholder(R.color.default_bg_color).dontAnimate().into(mSeriesPicIv);

        if (StringUtils.isNotBlank(mData.getSeries().getGuidancePrice())) {
            mGuidancePriceTv.setText(mData.getSeries().getGuidancePrice());
        } else {
            mGuidancePriceTv.setText("暂无");
        }

        // A positive follow count shows the unfollow label in the gray style, and zero or less
        // shows the follow-for-price-drops label in blue. followBrowseModelFun and the follow
        // callbacks reapply these same two styles.
        if (0 < mData.getSeries().getTotalFollow()) {
            mFollowTv.setText("取消关注");
            mFollowTv.setBackgroundResource(R.drawable.btn_white_stroke_gray_corners_16dp);
            mFollowTv.setTextColor(getResources().getColor(R.color.black_color_word2));
        } else {
            mFollowTv.setText("关注降价");
            mFollowTv.setBackgroundResource(R.drawable.btn_blue_stroke_blue_corners_16dp);
            mFollowTv.setTextColor(getResources().getColor(R.color.blue_color7));
        }

        mFollowTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFollowState();
            }
        });

        // 添加年代款
        mSeriesYearsLl.removeAllViews();
        // Reset because the strip is rebuilt from scratch, and an index from an earlier load could
        // exceed the new years list.
        mCurrentYearIndex = 0;
        ArrayList<String> years = mData.getYears();
        if (null != years && !years.isEmpty()) {
            View item;
            for (int i = 0; i < years.size(); i++) {
                item = LayoutInflater.from(this).inflate(R.layout.activity_series_detail_list_header_years_item_view_layout, null);
                ((TextView) item.findViewById(R.id.year_tv)).setText(years.get(i) + "款");
                // The tag carries the button's own index, so the one shared click logic can tell
                // which year was chosen. For years [X, Y], the buttons are tagged 0 and 1, and
                // tapping Y sets mCurrentYearIndex to 1.
                item.setTag(i);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCurrentYearIndex = (Integer) view.getTag();
                        setCurrentYearModelFun();
                    }
                });
                mSeriesYearsLl.addView(item);
            }
            mSeriesYearsLl.setVisibility(View.VISIBLE);
        } else {
            mSeriesYearsLl.setVisibility(View.GONE);
        }

        // 设置当前年代款车型
        setCurrentYearModelFun();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only acts while the header, at ListView position 0, is the first visible row.
                // The button hides only when the header's top is exactly 0, meaning the list sits
                // at its very top. Once another row comes first, the last visibility is kept,
                // which is visible after scrolling down past the header.
                if (firstVisibleItem == 0) {
                    View firstVisibleItemView = mListView.getChildAt(0);
                    if (firstVisibleItemView != null && firstVisibleItemView.getTop() == 0) {
                        mGoTopIv.setVisibility(View.INVISIBLE);
                    } else {
                        mGoTopIv.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The list is shown only after the header and rows have been bound from mData.
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a POST with series_id always and the city fields only when they are not blank. Success
     * replaces mData and rebinds the whole screen, and failure shows the network failure view and
     * leaves earlier data in place.
     */
    private void getDataFromServer() {
        showLoadingView(true);

        HashMap<String, String> map = new HashMap<>();
        map.put("series_id", mSeriesId);
        if (StringUtils.isNotBlank(mCityId)) {
            map.put("city_id", mCityId);
        }
        if (StringUtils.isNotBlank(mCityName)) {
            map.put("city_name", mCityName);
        }

        GsonRequest<SeriesDetailBean> gsonRequest = new GsonRequest<>(this, Request.Method.POST, ApiEndpoints.GET_SERIES, SeriesDetailBean.class,
                new Response.Listener<SeriesDetailBean>() {
                    @Override
                    public void onResponse(SeriesDetailBean response) {
                        mData = response.getData();
                        // This clone is overwritten almost at once, because initViewForData calls
                        // setCurrentYearModelFun, which clones the model list again.
                        mListData = (ArrayList<SeriesDetailBean.ModelDataBean>) mData.getModelsData().clone();

                        initViewForData();
                        dismissLoadingView();
                    }
                }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                // Shows the failure view inside the root layout. mData keeps its previous value,
                // which is null if no load has succeeded yet.
                showNetWorkFailedView((ViewGroup) findViewById(R.id.root_rl));
                dismissLoadingView();
            }
        }, map);

        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }

    /**
     * Runs only once data has loaded and the series id and name are not blank. The mini program
     * path always carries the share type and series id and adds the city id when it is set. With
     * series id S and city id C, the path is
     * /pages/index/index?sharetype=403&share_id=S&city_id=C.
     */
    private void shareFun() {
        if (null != mData && StringUtils.isNotBlank(mSeriesId) && StringUtils.isNotBlank(mSeriesName)) {
            PartnerManager.getInstance().umengEvent(this, "SHARE-SERIESINFO-PRESS");
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.setShareContent("", mData.getSeries().getSeriesPic(), "", mSeriesName + "最新报价");
            shareDialog.setWxMiniProgramPath("/pages/index/index?sharetype=403" + "&share_id=" + mSeriesId + ((StringUtils.isNotBlank(mCityId)) ? ("&city_id=" + mCityId) : ""));
            shareDialog.show();
        }
    }

    /**
     * Colours the selected year button red and the others black. It then rebuilds mListData from
     * the full model list, keeping only models whose year equals the selected year string, unless
     * the index is 0.
     */
    private void setCurrentYearModelFun() {
        // 设置年代款的选中
        if (null != mSeriesYearsLl) {
            for (int i = 0; i < mSeriesYearsLl.getChildCount(); i++) {
                TextView yearTv = (TextView) mSeriesYearsLl.getChildAt(i).findViewById(R.id.year_tv);
                if (i == mCurrentYearIndex) {
                    yearTv.setTextColor(getResources().getColor(R.color.red_color4));
                } else {
                    yearTv.setTextColor(getResources().getColor(R.color.black_color_word1));
                }
            }
        }

        // 获取所有车型数据
        mListData = (ArrayList<SeriesDetailBean.ModelDataBean>) mData.getModelsData().clone();
        // 按照年代款过滤
        if (0 < mCurrentYearIndex) {
            // Rows are first marked null and then removed in a single pass, so no index shifts
            // while the loop runs. For model years [X, Y, X] with Y selected at index 1, the list
            // becomes [null, m2, null] and then [m2].
            for (int i = 0; i < mListData.size(); i++) {
                if (!StringUtils.equals(mListData.get(i).getYear(), mData.getYears().get(mCurrentYearIndex))) {
                    mListData.set(i, null);
                }
            }
            mListData.removeAll(Collections.singleton(null));
        }

        // The adapter reads the mListData field on each call, so it sees the newly assigned list
        // after this notification.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing HomeActivity in the task,
     * this one among them, and brings that HomeActivity forward with extra index 0.
     */
    private void goHomeFun() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("index", 0);
        startActivity(intent);
    }

    private void goTopFun() {
        if (null != mListView) {
            // Position 0 is the header, so this scrolls back to the very top, where the scroll
            // listener hides the button again.
            mListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Starts the picker without waiting for a result. The chosen city comes back as the
     * app_broadcast_selected_city broadcast, which CityChangedBroadcastReceiver passes to
     * selectedCity.
     */
    private void changeCity() {
        PartnerManager.getInstance().umengEvent(this, "SERIESINFO-CHANGE-CITY");
        Intent intent = new Intent(this, SelectCityActivity.class);
        startActivity(intent);
    }


    /**
     * Ignores a null city, a blank id or name, and a city whose name equals the current one. Only
     * the names are compared, so a different id with the same name does not reload.
     */
    private void selectedCity(CityBean city) {
        if (null != city && StringUtils.isNotBlank(city.getId()) && StringUtils.isNotBlank(city.getName())
                && !StringUtils.equals(mCityName, city.getName())) {

            mCityId = city.getId();
            mCityName = city.getName();

            mCityNameTv.setText(mCityName);

            mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
        }
    }

    /**
     * index is a position in the filtered mListData, not in mData's full model list, so the model
     * id sent matches the row that was tapped.
     */
    private void goCarPropertiesFun(int index) {
        PartnerManager.getInstance().umengEvent(this, "SERIESINFO-CON");
        Intent intent = new Intent(this, CarPropertiesActivity.class);
        intent.putExtra("series_id", mSeriesId);
        intent.putExtra("series_name", mSeriesName);
        intent.putExtra("model_id", mListData.get(index).getId());
        startActivity(intent);
    }

    /**
     * Adds a follow when the series count is zero or less, and otherwise removes it. Success sets
     * the count to exactly 1 or 0, restyles the button and broadcasts the change, while failure
     * only hides the loading view and leaves every state unchanged.
     */
    private void changeFollowState() {
        if (0 >= mData.getSeries().getTotalFollow()) {   // 关注
            PartnerManager.getInstance().umengEvent(this, "SERIESINFO-FOLLOW");
            showLoadingView(false);

            // Sends the same series and city fields as the detail load, so the follow is recorded
            // against the city shown.
            HashMap<String, String> map = new HashMap<>();
            map.put("series_id", mSeriesId);
            if (StringUtils.isNotBlank(mCityId)) {
                map.put("city_id", mCityId);
            }
            if (StringUtils.isNotBlank(mCityName)) {
                map.put("city_name", mCityName);
            }

            GsonRequest<BaseJsonBean> gsonRequest = new GsonRequest<>(this, Request.Method.POST, ApiEndpoints.ADD_FOLLOW_SERIES, BaseJsonBean.class, new Response.Listener<BaseJsonBean>() {
                @Override
                public void onResponse(BaseJsonBean response) {
                    // Only the series count changes here. No model's follow flag is set by a
                    // series follow.
                    mData.getSeries().setTotalFollow(1);
                    mFollowTv.setText("取消关注");
                    mFollowTv.setBackgroundResource(R.drawable.btn_white_stroke_gray_corners_16dp);
                    mFollowTv.setTextColor(getResources().getColor(R.color.black_color_word2));

                    AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");

                    dismissLoadingView();
                }
            }, new GsonErrorListener(this) {
                @Override
                public void onGsonErrorRespinse(VolleyError error) {
                    dismissLoadingView();
                }
            }, map);

            VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);

        } else {                                        // 取消关注
            PartnerManager.getInstance().umengEvent(this, "SERIESINFO-UNFOLLOW");
            showLoadingView(false);

            HashMap<String, String> map = new HashMap<>();
            map.put("series_id", mSeriesId);
            if (StringUtils.isNotBlank(mCityId)) {
                map.put("city_id", mCityId);
            }
            if (StringUtils.isNotBlank(mCityName)) {
                map.put("city_name", mCityName);
            }

            GsonRequest<BaseJsonBean> gsonRequest = new GsonRequest<>(this, Request.Method.POST, ApiEndpoints.REMOVE_FOLLOW_SERIES, BaseJsonBean.class, new Response.Listener<BaseJsonBean>() {
                @Override
                public void onResponse(BaseJsonBean response) {
                    mData.getSeries().setTotalFollow(0);

                    // Every model of the series is cleared, not only those of the year shown. The
                    // beans are shared with mListData, so its entries also change there.
                    ArrayList<SeriesDetailBean.ModelDataBean> models = mData.getModelsData();
                    for (int i = 0; i < models.size(); i++) {
                        models.get(i).setFollow(false);
                    }

                    mFollowTv.setText("关注降价");
                    mFollowTv.setBackgroundResource(R.drawable.btn_blue_stroke_blue_corners_16dp);
                    mFollowTv.setTextColor(getResources().getColor(R.color.blue_color7));

                    AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");

                    dismissLoadingView();
                }
            }, new GsonErrorListener(this) {
                @Override
                public void onGsonErrorRespinse(VolleyError error) {
                    dismissLoadingView();
                }
            }, map);

            VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
        }
    }

    /**
     * Follows one model, given by index in mListData. The row's add-follow button passes isGohome
     * true, which jumps home, and inquiryFun passes false, which updates this screen. Both paths
     * broadcast a follows-changed notice, and failure only hides the loading view.
     */
    private void followBrowseModelFun(final int index, final boolean isGohome) {
        PartnerManager.getInstance().umengEvent(this, "SERIESINFO-PRTREND");
        showLoadingView(false);

        HashMap<String, String> map = new HashMap<>();
        map.put("model_id", mListData.get(index).getId());
        if (StringUtils.isNotBlank(mCityId)) {
            map.put("city_id", mCityId);
        }
        if (StringUtils.isNotBlank(mCityName)) {
            map.put("city_name", mCityName);
        }

        GsonRequest<FollowBrowseModelBean> gsonRequest = new GsonRequest<>(this, Request.Method.POST, ApiEndpoints.FOLLOW_BROWSE_MODEL, FollowBrowseModelBean.class, new Response.Listener<FollowBrowseModelBean>() {
            @Override
            public void onResponse(FollowBrowseModelBean response) {
                // When going home, the new follow id is broadcast so the home screen can locate
                // the entry; without one, a bare change notice is sent. The local list is not
                // updated in this case.
                if (isGohome) {
                    goHomeFun();
                    if (null != response.getData()) {
                        AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed", "follow-id", response.getData().getFollowId());
                    } else {
                        AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");
                    }
                } else {
                    // Raises the count by one instead of setting it to 1, so following several
                    // models keeps the series marked as followed until an unfollow sets it to 0.
                    mData.getSeries().setTotalFollow(mData.getSeries().getTotalFollow() + 1);
                    // The bean is shared with mData's model list, so this flag survives later year
                    // filter changes, which clone the list again.
                    mListData.get(index).setFollow(true);
                    if (null != response.getData() && StringUtils.isNotBlank(response.getData().getFollowId())) {
                        mListData.get(index).setFollowId(response.getData().getFollowId());
                    }

                    // Restyles the button from the updated count using the same two styles as
                    // initViewForData.
                    if (0 < mData.getSeries().getTotalFollow()) {
                        mFollowTv.setText("取消关注");
                        mFollowTv.setBackgroundResource(R.drawable.btn_white_stroke_gray_corners_16dp);
                        mFollowTv.setTextColor(getResources().getColor(R.color.black_color_word2));
                    } else {
                        mFollowTv.setText("关注降价");
                        mFollowTv.setBackgroundResource(R.drawable.btn_blue_stroke_blue_corners_16dp);
                        mFollowTv.setTextColor(getResources().getColor(R.color.blue_color7));
                    }
                    AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");
                }
                dismissLoadingView();
            }
        }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                dismissLoadingView();
            }
        }, map);

        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }

    /**
     * If the model is not followed, it starts a follow request that stays on this screen.
     * Otherwise it only broadcasts the change, with the stored follow id when there is one. The
     * quote screen opens at once in both cases and does not wait for the follow request to finish.
     */
    private void inquiryFun(int index) {
        PartnerManager.getInstance().umengEvent(this, "SERIESINFO-GETPRICE");
        if (!mListData.get(index).isFollow()) {
            followBrowseModelFun(index, false);
        } else {
            if (StringUtils.isNotBlank(mListData.get(index).getFollowId())) {
                AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed", "follow-id", mListData.get(index).getFollowId());
            } else {
                AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");
            }
        }

        Intent intent = new Intent(this, QuotePriceInputActivity.class);
        intent.putExtra("series_name", mSeriesName);
        intent.putExtra("model_name", mListData.get(index).getName());
        intent.putExtra("model_id", mListData.get(index).getId());
        // The city is packed into a CityBean holding only id and name, and this class's simple
        // name is sent as the source class.
        intent.putExtra("trail_page", 8);
        CityBean cityInfo = new CityBean();
        cityInfo.setId(mCityId);
        cityInfo.setName(mCityName);
        intent.putExtra("city_info", cityInfo);
        intent.putExtra("source_class_name", SeriesDetailActivity.class.getSimpleName());
        startActivity(intent);
    }

    /**
     * Its rows mirror mListData, which is replaced and filtered by setCurrentYearModelFun. Each
     * getView call inflates a new row, so no view state carries over between positions.
     */
    private class ModelListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView can ask for the count before any data
            // has loaded.
            return ((null != mListData) ? mListData.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position in the current filtered list serves as the
            // id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View itemView = LayoutInflater.from(SeriesDetailActivity.this).inflate(R.layout.activity_series_detail_list_item_layout, null);
            SeriesDetailBean.ModelDataBean bean = mListData.get(position);

            View volumeLl = itemView.findViewById(R.id.volume_ll);

            TextView volumeTv = (TextView) itemView.findViewById(R.id.volume_tv);
            volumeTv.setText(bean.getVolume());

            TextView modelNameTv = (TextView) itemView.findViewById(R.id.model_name_tv);
            modelNameTv.setText(bean.getName());

            TextView dealerPriceTv = (TextView) itemView.findViewById(R.id.dealer_price_tv);
            if (StringUtils.isNotBlank(bean.getDealerPrice())) {
                dealerPriceTv.setText(bean.getDealerPrice());
            } else {
                dealerPriceTv.setText("暂无");
            }

            TextView guidancePriceTv = (TextView) itemView.findViewById(R.id.guidance_price_tv);
            if (StringUtils.isNotBlank(bean.getGuidancePrice())) {
                guidancePriceTv.setText("指导价：" + bean.getGuidancePrice());
            } else {
                guidancePriceTv.setText("指导价：暂无");
            }

            View carParameterTv = itemView.findViewById(R.id.car_properties_tv);
            carParameterTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The captured position is looked up in mListData when the click happens. The
                    // lists agree because any change to mListData is followed by
                    // notifyDataSetChanged, which rebinds the rows.
                    goCarPropertiesFun(position);
                }
            });

            View addFollowTv = itemView.findViewById(R.id.add_follow_tv);
            addFollowTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Follows this model and then goes to the home screen, broadcasting the new
                    // follow id when the server returns one.
                    followBrowseModelFun(position, true);
                }
            });

            View askPriceTv = itemView.findViewById(R.id.ask_price_tv);
            askPriceTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inquiryFun(position);
                }
            });

            // The volume heading shows only on the first row of a run of adjacent rows with equal
            // volumes. For volumes [a, a, b], headings appear on rows 0 and 2, so the list only
            // groups correctly when the server returns models ordered by volume.
            if (0 < position && StringUtils.equals(bean.getVolume(), mListData.get(position - 1).getVolume())) {
                volumeLl.setVisibility(View.GONE);
            } else {
                volumeLl.setVisibility(View.VISIBLE);
            }

            View itemRootLl = itemView.findViewById(R.id.item_root_ll);

            // 显示选中的年代款，否则显示所有
            if (0 < mCurrentYearIndex) {
                // When a year is selected, mListData already holds only models of that year, so
                // every row built here is shown.
                if (StringUtils.equals(bean.getYear(), mData.getYears().get(mCurrentYearIndex))) {
                    itemRootLl.setVisibility(View.VISIBLE);
                } else {
                    itemRootLl.setVisibility(View.GONE);
                }
            } else {
                itemRootLl.setVisibility(View.VISIBLE);
            }

            return itemView;
        }
    }

    /**
     * Handles only the app_broadcast_selected_city action and reads the CityBean from the
     * city_data extra.
     */
    private class CityChangedBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("app_broadcast_selected_city")) {
                selectedCity((CityBean) intent.getSerializableExtra("city_data"));
            }
        }
    }

    /**
     * Sizes the status bar spacer to the status bar height, makes the back view finish the
     * activity, and shows the app name as the title when the series name is blank. It also shows
     * the share view, which does nothing until data has loaded because shareFun needs mData.
     */
    private void setActionbar(String title) {
        View statusBarView = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (StringUtils.isNotBlank(title)) {
            ((TextView) findViewById(R.id.titleView)).setText(title);
        } else {
            ((TextView) findViewById(R.id.titleView)).setText("报价小哥");
        }

        mShareView = findViewById(R.id.option_shareView);
        mShareView.setVisibility(View.VISIBLE);
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFun();
            }
        });
    }
}
