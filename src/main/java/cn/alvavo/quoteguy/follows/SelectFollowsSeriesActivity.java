/*
 * Lets the user pick a car series in two steps and returns it as the activity result. On create, a
 * Handler message starts a POST for brands, and its response fills the brand list and the letter
 * side bar. Tapping a brand stores it as the drawer panel's tag and opens the right drawer. Once
 * the drawer is open, its listener posts a message that fetches that brand's series. Closing the
 * drawer clears the series list, and tapping a series finishes with RESULT_OK. All loads and view
 * setup go through mHandler's four message codes, and both requests carry sVolleyTag so onDestroy
 * can cancel them.
 */
package cn.alvavo.quoteguy.follows;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.FollowsBrandsBean;
import cn.alvavo.quoteguy.beans.FollowsSeriesBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.WaveSideBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class SelectFollowsSeriesActivity extends BaseFragmentActivity {

    private static final String LOGTAG = "SelectFollowsSeriesActivity:";

    /**
     * Request tag shared by every request this activity queues; onCreate builds it from the class
     * name and a time stamp, and onDestroy cancels by it.
     */
    private String sVolleyTag = "";
    /**
     * Extra key under which selectedSeries puts the chosen series bean in the result Intent; the
     * caller reads the result back with this key.
     */
    public static final String INTENT_KEY_RESULT_OK_DATA = "series_data";

    /**
     * Created in onCreate and nulled in onDestroy; each server load and view setup runs as one of
     * the message codes below.
     */
    private Handler mHandler = null;
    private static final int HANDLER_MESSAGE_GET_DATA_BRANDS = 1000;
    private static final int HANDLER_MESSAGE_INIT_VIEW_BRANDS = 1001;
    private static final int HANDLER_MESSAGE_GET_DATA_SERIES = 1002;
    private static final int HANDLER_MESSAGE_INIT_VIEW_SERIES = 1003;

    private DrawerLayout mDrawerLayout;
    private View mDrawerMenuLl;
    private ListView mBrandsLv;
    private ListView mSeriesLv;
    private WaveSideBar mWaveSideBar;
    private View mMenuCloseRl;


    /**
     * Whole brand response; its getData() groups feed the side bar, while mBrandsListData is the
     * flat list whose indices match list view positions for the adapter, the click handler and the
     * side bar search.
     */
    private FollowsBrandsBean mBrandsData = null;
    private ArrayList<FollowsBrandsBean.BrandBean> mBrandsListData = null;
    private BrandsListAdapter mBrandsAdapter;

    /**
     * Series of the brand shown in the open drawer; it is null while the drawer is closed, so the
     * series adapter then reports zero rows.
     */
    private ArrayList<FollowsSeriesBean.SeriesBean> mSeriesListData = null;
    private SeriesListAdapter mSeriesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The time suffix keeps this instance's tag apart from the tags of other instances of the
        // same class.
        sVolleyTag = this.getClass().getName() + DateTimeUtils.getCurTimeLong();

        setContentView(R.layout.activity_select_follows_series_layout);
        setActionbar("选择车系");

        // Every case runs on the main thread, so network callbacks only post codes here and never
        // touch views directly.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_GET_DATA_BRANDS:
                        getBrandsDataFromServer();
                        break;
                    case HANDLER_MESSAGE_INIT_VIEW_BRANDS:
                        initBrandsView();
                        break;

                    case HANDLER_MESSAGE_GET_DATA_SERIES:
                        getSeriesDataFromServer((FollowsBrandsBean.BrandBean) msg.obj);
                        break;
                    case HANDLER_MESSAGE_INIT_VIEW_SERIES:
                        initSeriesView();
                        break;
                    default:
                        break;
                }
            }
        };

        initView();
        // Posted rather than called, so the first brand load runs after onCreate has returned and
        // the views from initView exist.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA_BRANDS);

        PartnerManager.getInstance().umengEvent(this, "SERIESINFO-LOAD");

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
        // Cancelling before teardown stops queued responses from posting to the handler that is
        // nulled just below.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);

        super.onDestroy();

        if (mHandler != null) {
            // A null token removes every pending message and callback at once.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the series drawer first; only when it is already closed does Back leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();
        // Retry only refetches brands, since only the brand request's error listener shows the
        // network-failure view.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA_BRANDS);
    }

    private void initView() {

        mDrawerMenuLl = findViewById(R.id.drawer_menu_ll);
        ViewGroup.LayoutParams lp = mDrawerMenuLl.getLayoutParams();
        // The drawer panel is made as wide as the screen, so the series drawer fully covers the
        // brand list.
        lp.width = ScreenExtUtils.getScreenWidthPx(this);
        mDrawerMenuLl.setLayoutParams(lp);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Locked closed so it cannot be swiped open; DrawerLayout still lets openDrawer in
        // selectedBrand open it in code.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View view) {
                // While open, the drawer is unlocked so it can be swiped shut; closeSeriesMenu
                // undoes both changes.
                setSlidingMenu(false);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                Message msg = new Message();
                msg.what = HANDLER_MESSAGE_GET_DATA_SERIES;
                // The tag is the brand bean stored by selectedBrand, so the series fetch starts
                // only after the open animation has finished.
                msg.obj = view.getTag();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onDrawerClosed(View view) {
                closeSeriesMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        mMenuCloseRl = findViewById(R.id.menu_close_rl);

        // A tap on the panel itself, outside any list row, closes the drawer.
        mDrawerMenuLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT, true);
            }
        });

        mBrandsLv = (ListView) findViewById(R.id.brands_lv);
        mBrandsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PartnerManager.getInstance().umengEvent(SelectFollowsSeriesActivity.this, "SERIESINFO-PRESS-BRAND");
                // position indexes mBrandsListData directly because the adapter shows that list in
                // order with no header rows.
                selectedBrand(mBrandsListData.get(position));
            }
        });

        mWaveSideBar = (WaveSideBar) findViewById(R.id.side_bar);
        mWaveSideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String index) {

                // The scan scrolls to the first brand whose key, as text, equals the touched
                // letter; touching "B" selects the first row keyed "B", and if no key matches the
                // list stays where it is.
                for (int i = 0; i < mBrandsListData.size(); i++) {
                    if (StringUtils.equals("" + mBrandsListData.get(i).getKey(), index)) {
                        mBrandsLv.setSelection(i);

                        break;
                    }
                }
            }
        });

        mSeriesLv = (ListView) findViewById(R.id.series_lv);
        mSeriesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PartnerManager.getInstance().umengEvent(SelectFollowsSeriesActivity.this, "SERIESINFO-PRESS-SERIES");
                selectedSeries(mSeriesListData.get(position));
            }
        });
    }

    private void getBrandsDataFromServer() {
        // On success the bean is stored, and the flat list is taken only when getData() is
        // non-empty; otherwise mBrandsListData keeps its old value (null on first load) and
        // initBrandsView does nothing.
        showLoadingView(true);

        HashMap<String, String> params = new HashMap<String, String>();
        GsonRequest<FollowsBrandsBean> carListRequest = new GsonRequest<FollowsBrandsBean>(this, Request.Method.POST,
                ApiEndpoints.GET_BRAND_LIST, FollowsBrandsBean.class,
                new Response.Listener<FollowsBrandsBean>() {
                    @Override
                    public void onResponse(FollowsBrandsBean response) {
                        mBrandsData = response;

                        if (mBrandsData != null && !mBrandsData.getData().isEmpty()) {
                            mBrandsListData = mBrandsData.getFollowsBrandsListData();
                        }

                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_VIEW_BRANDS);
                        dismissLoadingView();
                    }

                }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                dismissLoadingView();
                // The failure view is laid over the drawer layout; its retry path lands in
                // netWorkFailedRetry.
                showNetWorkFailedView((ViewGroup) findViewById(R.id.drawer_layout));
            }
        }, params);

        VolleyRequestQueueManager.getInstance().addRequest(this, carListRequest, sVolleyTag);
    }

    private void initBrandsView() {
        // With a null or empty list nothing is bound and the side bar stays as it was.
        if (mBrandsListData != null && !mBrandsListData.isEmpty()) {
            showLoadingView(true);

            // One adapter is kept across reloads; setAdapter is called again so the list rebinds
            // to the current data.
            if (mBrandsAdapter == null) {
                mBrandsAdapter = new BrandsListAdapter();
            }
            mBrandsLv.setAdapter(mBrandsAdapter);

            if (mBrandsData != null && !mBrandsData.getData().isEmpty()) {
                // One side bar entry per getData() group, in order; the "" + conversion matches
                // the one in the side bar listener and the brand adapter, so the same key compares
                // equal in all three places.
                String[] sBar = new String[mBrandsData.getData().size()];
                for (int i = 0; i < mBrandsData.getData().size(); i++) {
                    sBar[i] = "" + mBrandsData.getData().get(i).getKey();
                }

                mWaveSideBar.setIndexItems(sBar);
                mWaveSideBar.setVisibility(View.VISIBLE);
            }

            dismissLoadingView();
        }
    }

    private void selectedBrand(FollowsBrandsBean.BrandBean bean) {
        // The tag must be set before opening, because onDrawerOpened reads it to know which brand
        // to load.
        mDrawerMenuLl.setTag(bean);
        mDrawerLayout.openDrawer(Gravity.RIGHT, true);
    }

    private void getSeriesDataFromServer(final FollowsBrandsBean.BrandBean bean) {
        showLoadingView(true);

        HashMap<String, String> params = new HashMap<String, String>();
        // The brand id is the only parameter sent.
        params.put("brand_id", bean.getId());

        GsonRequest<FollowsSeriesBean> carListRequest = new GsonRequest<FollowsSeriesBean>(this, Request.Method.POST,
                ApiEndpoints.GET_SERIES_LIST, FollowsSeriesBean.class,
                new Response.Listener<FollowsSeriesBean>() {
                    @Override
                    public void onResponse(FollowsSeriesBean response) {

                        // A null response, or one for a brand whose drawer has since closed, leaves
                        // the current series list in place. initSeriesView still runs and shows
                        // whatever list is current.
                        if (response != null && mDrawerLayout.isDrawerOpen(mDrawerMenuLl) && bean == mDrawerMenuLl.getTag()) {
                            mSeriesListData = response.getFollowsSeriesListData();
                        }

                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_VIEW_SERIES);
                        dismissLoadingView();
                    }

                }, new GsonErrorListener(this) {
            @Override
            public void onGsonErrorRespinse(VolleyError error) {
                // No failure view here; the drawer stays open showing whatever list it had, which
                // is empty after a previous close.
                dismissLoadingView();
            }
        }, params);

        VolleyRequestQueueManager.getInstance().addRequest(this, carListRequest, sVolleyTag);
    }

    private void initSeriesView() {
        // A null or empty series list leaves the adapter unbound and the close row hidden.
        if (mSeriesListData != null && !mSeriesListData.isEmpty()) {
            showLoadingView(true);

            if (mSeriesAdapter == null) {
                mSeriesAdapter = new SeriesListAdapter();
            }
            mSeriesLv.setAdapter(mSeriesAdapter);


            // The close row appears only once a series list is bound; closeSeriesMenu hides it
            // again.
            mMenuCloseRl.setVisibility(View.VISIBLE);

            dismissLoadingView();
        }
    }

    /**
     * Runs on each drawer close: relocks the drawer, hides the close row and drops the list, then
     * notifies the adapter so it reports zero rows and the next opening starts empty instead of
     * showing the previous brand's series.
     */
    private void closeSeriesMenu() {
        setSlidingMenu(true);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mMenuCloseRl.setVisibility(View.GONE);


        if (mSeriesListData != null) {
            mSeriesListData = null;
        }

        if (mSeriesAdapter != null) {
            mSeriesAdapter.notifyDataSetChanged();
        }
    }

    private void selectedSeries(FollowsSeriesBean.SeriesBean bean) {
        // A null bean is ignored and the activity stays open.
        if (bean != null) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_KEY_RESULT_OK_DATA, bean);
            setResult(RESULT_OK, intent);
            finish();

        }
    }

    /**
     * Sizes the status bar spacer to the system status bar height and makes the home-up view
     * finish without setting a result; a blank or null title leaves the title empty.
     */
    private void setActionbar(String title) {
        View statusBarView = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectFollowsSeriesActivity.this.finish();
            }
        });

        if (StringUtils.isNotBlank(title)) {
            TextView tvTitle = (TextView) findViewById(R.id.titleView);
            tvTitle.setText(title);
        } else {
            TextView tvTitle = (TextView) findViewById(R.id.titleView);
            tvTitle.setText("");
        }
    }

    private class SeriesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null-safe count, so the adapter can stay attached after closeSeriesMenu has nulled
            // the list.
            return mSeriesListData != null ? mSeriesListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mSeriesListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so no state
            // carries over from another position.
            View v = LayoutInflater.from(SelectFollowsSeriesActivity.this).inflate(R.layout.activity_select_follows_series_list_series_item_layout, null);

            TextView brandNameTv = (TextView) v.findViewById(R.id.brand_name_tv);
            brandNameTv.setText(mSeriesListData.get(position).getBrandName());

            TextView seriesNameTv = (TextView) v.findViewById(R.id.series_name_tv);
            seriesNameTv.setText(mSeriesListData.get(position).getName());

            TextView seriesPriceTv = (TextView) v.findViewById(R.id.series_price_tv);
            seriesPriceTv.setText(mSeriesListData.get(position).getPrice());

            ImageView logoIv = (ImageView) v.findViewById(R.id.series_logo_iv);
            Glide.with(getApplicationContext())
                    .load(mSeriesListData.get(position).getPic())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into(logoIv);

            View dividerView = v.findViewById(R.id.divider_view);
            // Rows are grouped by brand by comparing only with the row before; for brand names A,
            // A, B, row 0 shows A, row 1 hides the name and shows a divider, and row 2 shows B, so
            // the grouping holds only when the server returns series ordered by brand.
            if (position >= 1
                    && StringUtils.equals(mSeriesListData.get(position).getBrandName(), mSeriesListData.get(position - 1).getBrandName())) {

                brandNameTv.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                brandNameTv.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
            }


            return v;
        }
    }

    private class BrandsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until the first brand response supplies a list.
            return mBrandsListData != null ? mBrandsListData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mBrandsListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // As in the series adapter, each row is inflated fresh and the recycled view is not
            // reused.
            View v = LayoutInflater.from(SelectFollowsSeriesActivity.this).inflate(R.layout.activity_select_follows_series_list_brands_item_layout, null);

            TextView keyWordTv = (TextView) v.findViewById(R.id.key_word_tv);
            keyWordTv.setText("" + mBrandsListData.get(position).getKey());

            TextView brandNameTv = (TextView) v.findViewById(R.id.brand_name_tv);
            brandNameTv.setText(mBrandsListData.get(position).getName());

            ImageView logoIv = (ImageView) v.findViewById(R.id.brand_logo_iv);
            Glide.with(getApplicationContext())
                    .load(mBrandsListData.get(position).getLogo())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into(logoIv);

            View dividerView = v.findViewById(R.id.divider_view);
            // The letter header shows only on the first brand of each key run; for keys A, A, B,
            // row 1 hides its letter and shows a divider, and rows 0 and 2 show theirs.
            if (position >= 1
                    && StringUtils.equals("" + mBrandsListData.get(position).getKey(), "" + mBrandsListData.get(position - 1).getKey())) {

                keyWordTv.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                keyWordTv.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
            }


            return v;
        }
    }

}
