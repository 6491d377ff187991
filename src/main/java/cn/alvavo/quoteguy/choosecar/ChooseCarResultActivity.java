/*
 * Shows a server-side car series search result with a price sort toggle, removable condition
 * chips, a brand filter drawer, page-by-page loading and per-series follow buttons. onCreate reads
 * the find URL and price range from the intent, builds the views and posts
 * HANDLER_MESSAGE_GET_INIT_DATA; the handler calls getDataFromServer(false), whose response fills
 * mListData, mFindConditionsData and mMaxPage, and initViewForData then rebuilds the chips and
 * list. Removing a chip runs findFun, which posts the remaining conditions and price range to get
 * a new find URL and then reloads through the handler. The brand drawer fetches its groups each
 * time it opens; check marks live on the BrandBean objects, and confirming copies the checked ones
 * into mChoosedBrands, which later loads send as brand_ids. Every request carries sVolleyTag, and
 * onDestroy cancels them all by that tag.
 */
package cn.alvavo.quoteguy.choosecar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.beans.ChooseCarConditionResultBean;
import cn.alvavo.quoteguy.beans.ChooseCarResultConditionBrandsBean;
import cn.alvavo.quoteguy.beans.FindCarBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.FullHeightGridView;
import cn.alvavo.quoteguy.widget.VerticalDrawerLayout;
import cn.alvavo.quoteguy.widget.WaveSideBar;
import cn.alvavo.quoteguy.widget.slidingmenu.lib.SlidingMenu;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class ChooseCarResultActivity extends BaseFragmentActivity {
    /**
     * Intent keys. The find URL is passed to the server unchanged as the "params" field; the two
     * prices are only sent by findFun. When the extras are missing, the prices default to 0 and
     * 101.
     */
    public final static String INTENT_KEY_FIND_URL = "find_url";
    public final static String INTENT_KEY_MIN_PRICE = "min_price";
    public final static String INTENT_KEY_MAX_PRICE = "max_price";

    /**
     * The handler dispatches only HANDLER_MESSAGE_GET_INIT_DATA; any other code falls into its
     * default branch and does nothing.
     */
    private static final int HANDLER_MESSAGE_GET_INIT_DATA = 1000;
    private static final int HANDLER_MESSAGE_GET_MORE_DATA = 1001;

    /**
     * Built in onCreate from the class name plus the current time, so each instance gets its own
     * tag and onDestroy can cancel exactly the requests this screen queued.
     */
    private String sVolleyTag = "";

    private static final String LOGTAG = "ChooseCarResultActivity:";

    /**
     * Created in onCreate and cleared in onDestroy. Reloads are posted through it instead of being
     * called directly, so they run on a later turn of the main loop.
     */
    private Handler mHandler = null;

    private View mPriceSortLl;
    private View mPriceSortView;
    private View mBrandsLl;
    private View mBrandsSelectView;
    private View mModifyConditionTv;
    private ViewGroup mConditionsLl;
    private VerticalDrawerLayout mVerticalDrawerLayout;

    private View mFooterView;
    private View mFooterViewProgress;
    private View mFooterViewEndTv;
    private View mNoDataLl;
    private ListView mListView;

    private WaveSideBar mWaveSideBar;

    // 品牌选择抽屉
    private View mDrawerMenuRl;
    private View mChooseBrandsTv;
    private ListView mBrandsLv;
    private View mBrandsHeaderView;

    // 搜索相关
    private String mFindUrl;
    private int mMinPrice;
    private int mMaxPrice;

    /**
     * mPage is the last page loaded, counting from 1, and mMaxPage is the page count from the
     * server. More pages remain while mPage < mMaxPage. Example: with pages = 3, the initial load
     * leaves mPage at 1, two scroll loads raise it to 3, and then the end text appears.
     */
    private int mPage = 1;
    private int mMaxPage;

    /**
     * Starts ascending. Each tap on the price sort button flips it and reloads from page 1.
     */
    private boolean isSortAsc = true;

    /**
     * Null until the first response. Each initial load replaces it with the server's list, and
     * each load-more response appends to it.
     */
    private ArrayList<ChooseCarConditionResultBean.SeriesBean> mListData;
    private SeriesListAdapter mAdapter = new SeriesListAdapter();

    /**
     * Conditions from the latest initial load, shown as chips. Removing a chip removes the entry
     * from this list, and findFun rebuilds the query from what remains.
     */
    private ArrayList<ChooseCarConditionResultBean.FindConditionBean> mFindConditionsData;

    /**
     * True while a findFun request is in progress. It is reset only on success, so after a failure
     * netWorkFailedRetry re-runs findFun instead of a plain reload.
     */
    private boolean isFind = false;

    /**
     * Brands confirmed in the drawer. Their ids are joined into brand_ids on every result load,
     * and the drawer header's all-brands row empties this list.
     */
    private ArrayList<ChooseCarResultConditionBrandsBean.BrandBean> mChoosedBrands
            = new ArrayList<ChooseCarResultConditionBrandsBean.BrandBean>();
    /**
     * Brand groups from the latest brand response, each with a key used as row title and side-bar
     * index. The whole list is replaced on each response and cleared when the brand toggle is
     * tapped.
     */
    private ArrayList<ChooseCarResultConditionBrandsBean.BrandsListDataBean> mConditionBrandsData
            = new ArrayList<ChooseCarResultConditionBrandsBean.BrandsListDataBean>();
    private ConditionBrandsAdapter mConditionBrandsAdapter = new ConditionBrandsAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sVolleyTag = this.getClass().getName() + DateTimeUtils.getCurTimeLong();
        mFindUrl = getIntent().getStringExtra(INTENT_KEY_FIND_URL);
        mMinPrice = getIntent().getIntExtra(INTENT_KEY_MIN_PRICE, 0);
        // With no extra, the max price defaults to 101, as findFun sends it.
        mMaxPrice = getIntent().getIntExtra(INTENT_KEY_MAX_PRICE, 101);

        setContentView(R.layout.activity_choose_car_result_layout);
        // Must follow setContentView, because setActionbar looks up views in that layout.
        setActionbar("报价小哥");

        setSlidingMenu(SlidingMenu.TOUCHMODE_MARGIN);

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_GET_INIT_DATA:
                        getDataFromServer(false);
                        break;
                    default:
                        break;
                }
            }
        };

        // initView runs before the first load is posted, because the load and its response write
        // into the views it looks up.
        initView();

        // The load is posted, so it starts only after onCreate has returned.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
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
        // Pending network requests are cancelled first. Then any queued reload message is removed,
        // so nothing from this screen runs after destruction.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onBackPressed() {
        // When the brand drawer is open, back closes it instead of leaving the screen.
        if (mVerticalDrawerLayout.isDrawerOpen(mDrawerMenuRl)) {
            mVerticalDrawerLayout.closeDrawer(Gravity.TOP);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();

        // Retries whichever request last failed in a way that shows the failure view: a plain
        // initial load, or a find that is still marked in progress.
        if (!isFind) {
            mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
        } else {
            findFun();
        }
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mPriceSortLl = findViewById(R.id.price_sort_ll);
        mPriceSortView = findViewById(R.id.price_sort_view);

        // Closes the brand drawer if it is open, flips the sort direction, updates the icon, and
        // reloads from page 1 so the new sorting value is sent.
        mPriceSortLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVerticalDrawerLayout.isDrawerOpen(mDrawerMenuRl)) {
                    mVerticalDrawerLayout.closeDrawer(Gravity.TOP);
                }

                isSortAsc = !isSortAsc;
                if (isSortAsc) {
                    mPriceSortView.setBackgroundResource(R.drawable.ic_sort_asc);
                } else {
                    mPriceSortView.setBackgroundResource(R.drawable.ic_sort_desc);
                }
                mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
            }
        });

        mBrandsLl = findViewById(R.id.brands_ll);
        mBrandsSelectView = findViewById(R.id.brands_select_view);

        mModifyConditionTv = findViewById(R.id.modify_condition_tv);
        mModifyConditionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVerticalDrawerLayout.isDrawerOpen(mDrawerMenuRl)) {
                    mVerticalDrawerLayout.closeDrawer(Gravity.TOP);
                }
                goModifyConditionFun();
            }
        });

        mConditionsLl = (ViewGroup) findViewById(R.id.conditions_ll);

        mListView = (ListView) findViewById(R.id.list_view);

        // The footer holds a spinner and an end-of-list text. It is added as non-selectable, so
        // taps on it never reach the item click listener, and it is added here, before
        // initViewForData sets any adapter.
        mFooterView
                = LayoutInflater
                .from(this)
                .inflate(R.layout.activity_choose_car_result_list_footer_layout,
                        null);
        mFooterViewProgress = mFooterView.findViewById(R.id.progress);
        mFooterViewEndTv = mFooterView.findViewById(R.id.end_tv);
        mListView.addFooterView(mFooterView, null, false);

        mNoDataLl = findViewById(R.id.no_data_ll);

        mVerticalDrawerLayout = (VerticalDrawerLayout) findViewById(R.id.vertical_drawer_layout);
        // Locked closed: the brand drawer opens only from code.
        mVerticalDrawerLayout.setDrawerLockMode(VerticalDrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // 品牌选择抽屉
        mDrawerMenuRl = findViewById(R.id.drawer_menu_rl);

        // Empties the brand groups before toggling, so an opening drawer shows no stale rows until
        // the fresh response arrives. This also drops the old check flags, which the response
        // rebuilds from mChoosedBrands.
        mBrandsLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConditionBrandsData.clear();
                mConditionBrandsAdapter.notifyDataSetChanged();

                if (!mVerticalDrawerLayout.isDrawerOpen(mDrawerMenuRl)) {
                    mVerticalDrawerLayout.openDrawer(mDrawerMenuRl);
                } else {
                    mVerticalDrawerLayout.closeDrawer(Gravity.TOP);
                }
            }
        });

        mVerticalDrawerLayout.setDrawerListener(new VerticalDrawerLayout.VerticalDrawerListener() {
            @Override
            public void onVerticalDrawerSlide(View drawerView, float slideOffset) {
            }

            // Each opening fetches the brand groups again and turns the arrow up.
            @Override
            public void onVerticalDrawerOpened(View drawerView) {
                mBrandsSelectView.setBackgroundResource(R.drawable.ic_arrow_up_orange);
                getBrandsDataFromServer();
            }

            @Override
            public void onVerticalDrawerClosed(View drawerView) {
                // Closing hides the side bar. Only a non-empty brand response shows it again.
                mBrandsSelectView.setBackgroundResource(R.drawable.ic_arrow_down);

                mWaveSideBar.setVisibility(View.GONE);
            }

            @Override
            public void onVerticalDrawerStateChanged(int newState) {

            }
        });

        mChooseBrandsTv = findViewById(R.id.choose_brands_tv);

        mBrandsLv = (ListView) findViewById(R.id.brands_lv);

        // Non-selectable header row that acts as "all brands". Because it takes list position 0,
        // every group row in mBrandsLv sits one position lower.
        mBrandsHeaderView
                = LayoutInflater
                .from(this)
                .inflate(R.layout.activity_choose_car_result_listview_brands_header_view_layout,
                        null);
        mBrandsLv.addHeaderView(mBrandsHeaderView, null, false);

        if (mConditionBrandsAdapter == null) {
            mConditionBrandsAdapter = new ConditionBrandsAdapter();
        }
        mBrandsLv.setAdapter(mConditionBrandsAdapter);

        // Tapping the header clears the brand filter, closes the drawer and reloads page 1 with no
        // brand_ids.
        mBrandsHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空品牌全部选项
                mChoosedBrands.clear();

                mVerticalDrawerLayout.closeDrawer(Gravity.TOP);

                mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
            }
        });

        // Confirm button: applies the checked brands as the filter.
        mChooseBrandsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosedBrandsFun();
            }
        });

        mWaveSideBar = (WaveSideBar) findViewById(R.id.side_bar);
        // Finds the first group whose key, taken as a string, equals the chosen index, and scrolls
        // to it. Example: a match at i = 2 selects row 3. An index with no matching group leaves
        // the list where it is.
        mWaveSideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String index) {
                // 列表有头部视图，位置需加1
                for (int i=0; i<mConditionBrandsData.size(); i++) {
                    if (StringUtils.equals("" + mConditionBrandsData.get(i).getKey(), index)) {
                        mBrandsLv.setSelection(i + 1);
                        break;
                    }
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initViewForData() {
        // Called only from an initial-load response. Rebuilds everything derived from it: the sort
        // icon, the condition chips, the list adapter, the empty state, the footer and the list
        // listeners.
        if (isSortAsc) {
            mPriceSortView.setBackgroundResource(R.drawable.ic_sort_asc);
        } else {
            mPriceSortView.setBackgroundResource(R.drawable.ic_sort_desc);
        }

        // Chips are rebuilt from scratch each time. With no conditions, the whole chip row is
        // hidden.
        mConditionsLl.removeAllViews();
        if (mFindConditionsData == null || mFindConditionsData.isEmpty()) {
            mConditionsLl.setVisibility(View.GONE);
        } else {
            for (int i=0; i<mFindConditionsData.size(); i++) {
                ChooseCarConditionResultBean.FindConditionBean bean = mFindConditionsData.get(i);

                LinearLayout item = (LinearLayout)
                        LayoutInflater
                                .from(this)
                                .inflate(R.layout.view_choose_car_result_condition_item_layout,
                                        null);

                ((TextView)item.findViewById(R.id.condition_tv)).setText(bean.getName());
                // The chip carries its own bean, so its click handler can remove both the view and
                // the matching condition, and then run findFun.
                item.setTag(bean);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChooseCarConditionResultBean.FindConditionBean bean
                                = (ChooseCarConditionResultBean.FindConditionBean) v.getTag();
                        mConditionsLl.removeView(v);
                        delFindConditionFun(bean);
                    }
                });
                mConditionsLl.addView(item);
            }
            mConditionsLl.setVisibility(View.VISIBLE);
        }

        // 系列列表
        mAdapter = new SeriesListAdapter();
        // A new adapter is set on every initial load. Because it reads mListData directly, later
        // appends only need notifyDataSetChanged.
        mListView.setAdapter(mAdapter);

        // An empty or missing result shows the no-data layout in place of the list, and no scroll
        // or item listeners are attached.
        if (mListData == null || mListData.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mNoDataLl.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mNoDataLl.setVisibility(View.GONE);

            // While more pages remain, the footer is blank; on the last page the end text shows.
            // Example: pages = 1 shows the end text at once.
            if (mPage < mMaxPage) {
                mFooterViewProgress.setVisibility(View.GONE);
                mFooterViewEndTv.setVisibility(View.GONE);
            } else {
                mFooterViewProgress.setVisibility(View.GONE);
                mFooterViewEndTv.setVisibility(View.VISIBLE);
            }

            // Loads the next page when scrolling stops with the last row in view and pages remain.
            // The total includes the footer. Example: 20 rows plus the footer gives 21; with 14 as
            // the first visible and 7 visible, 14 + 7 = 21, so page 2 is requested. Each initial
            // load replaces this listener.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Position just past the last visible item, as recorded by onScroll. The onScroll
                // parameter shadows the totalItemCount field below, hence this.totalItemCount in
                // the assignment.
                int lastItemCount = 0;
                int totalItemCount = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                        // 滚动到底部时加载下一页
                        if (mPage < mMaxPage && lastItemCount == totalItemCount) {
                            getDataFromServer(true);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    lastItemCount = firstVisibleItem + visibleItemCount;
                    this.totalItemCount = totalItemCount;
                }
            });

            // The list has no header, so the click position indexes mListData directly, and the
            // footer is not selectable.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    goSeriesDetailFun(position);
                }
            });
        }

    }

    /**
     * 从服务器获取数据
     */
    private void getDataFromServer(final boolean isMore) {
        // An initial load empties the current rows and hides the footer while it waits. A
        // load-more keeps the rows. Both show the loading view.
        if (!isMore) {
            showLoadingView(false);

            if (mListData != null) {
                mListData.clear();
                mFooterViewEndTv.setVisibility(View.GONE);
                mFooterViewProgress.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            showLoadingView(false);

            mFooterViewEndTv.setVisibility(View.GONE);
            mFooterViewProgress.setVisibility(View.GONE);

        }

        // Request fields: params (the find URL, when not blank), page, sorting, and brand_ids when
        // any brand is chosen.
        HashMap<String,String> params = new HashMap();

        if (StringUtils.isNotBlank(mFindUrl)) {
            params.put("params", mFindUrl);
        }

        // 页数
        if (!isMore) {
            // An initial load resets mPage to 1. A load-more asks for mPage + 1, but mPage
            // advances only in the success response, so a failed load-more leaves it unchanged and
            // the next scroll asks for the same page again.
            mPage = 1;
            params.put("page", "" + mPage);
        } else {
            params.put("page", "" + (mPage + 1));
        }

        // 排序
        if (isSortAsc) {
            params.put("sorting", "asc");
        } else {
            params.put("sorting", "desc");
        }

        // 品牌
        ArrayList<String> list = new ArrayList<>();
        // Chosen brand ids are joined with commas: ids "3" and "7" give "3,7". No chosen brands
        // join to an empty string, which is blank, so brand_ids is left out.
        for (int i=0; i<mChoosedBrands.size(); i++) {
            list.add(mChoosedBrands.get(i).getId());
        }
        String ids = StringUtils.join(list.toArray(), ",");
        if (StringUtils.isNotBlank(ids)) {
            params.put("brand_ids", ids);
        }

        // POST to the result endpoint. The response is parsed into ChooseCarConditionResultBean
        // and queued under sVolleyTag below.
        final GsonRequest<ChooseCarConditionResultBean> gsonRequest =
                new GsonRequest<ChooseCarConditionResultBean>(this, Request.Method.POST,
                        ApiEndpoints.FIND_GET_RESULT_DATA,
                        ChooseCarConditionResultBean.class,
                        new Response.Listener<ChooseCarConditionResultBean>() {
                            @Override
                            public void onResponse(ChooseCarConditionResultBean response) {
                                if (!isMore) {
                                    // An initial load replaces the list, the conditions and the
                                    // page count together before initViewForData reads them.
                                    mListData = response.getData().getSeries();
                                    mFindConditionsData = response.getData().getFindConditions();
                                    mMaxPage = response.getData().getPages();

                                    initViewForData();

                                    dismissLoadingView();
                                } else {
                                    // A load-more appends the page, advances mPage only now, then
                                    // updates the footer for the new mPage.
                                    mListData.addAll(response.getData().getSeries());
                                    mFooterViewProgress.setVisibility(View.GONE);

                                    mPage += 1;

                                    if (mPage < mMaxPage) {
                                        mFooterViewProgress.setVisibility(View.GONE);
                                        mFooterViewEndTv.setVisibility(View.GONE);
                                    } else {
                                        mFooterViewProgress.setVisibility(View.GONE);
                                        mFooterViewEndTv.setVisibility(View.VISIBLE);
                                    }

                                    mAdapter.notifyDataSetChanged();
                                    dismissLoadingView();
                                }
                            }
                        },
                        new GsonErrorListener(this) {
                            @Override
                            public void onGsonErrorRespinse(VolleyError volleyError) {
                                // A failed initial load replaces the screen with the failure view
                                // inside root_rl, and netWorkFailedRetry re-posts the load. A
                                // failed load-more only hides the loading view.
                                if (!isMore) {
                                    dismissLoadingView();
                                    showNetWorkFailedView((ViewGroup) findViewById(R.id.root_rl));
                                } else {
                                    dismissLoadingView();
                                }
                            }
                        },
                        params);
        VolleyRequestQueueManager.getInstance().addRequest(this,gsonRequest,sVolleyTag);
    }

    /**
     * 从服务器获取品牌数据
     */
    private void getBrandsDataFromServer() {
        // The brand fetch sends only the find URL, so the groups reflect the current search, not
        // the brand filter or the page.
        showLoadingView(false);

        HashMap<String,String> params = new HashMap();

        if (StringUtils.isNotBlank(mFindUrl)) {
            params.put("params", mFindUrl);
        }

        final GsonRequest<ChooseCarResultConditionBrandsBean> gsonRequest =
                new GsonRequest<ChooseCarResultConditionBrandsBean>(this, Request.Method.POST,
                        ApiEndpoints.FIND_GET_CONDITIONS_BRANDS,
                        ChooseCarResultConditionBrandsBean.class,
                        new Response.Listener<ChooseCarResultConditionBrandsBean>() {
                            @Override
                            public void onResponse(ChooseCarResultConditionBrandsBean response) {
                                // Re-marks the brands already chosen. For each brand in each
                                // group, the chosen list is scanned by id, and the first match
                                // sets checked. Example: if brand id "5" is chosen and a group
                                // holds ids "4" and "5", only "5" is checked. Groups with null
                                // brands are skipped.
                                mConditionBrandsData = response.getData().getBrandsListData();

                                // 已选择的data直接选择好
                                if (mChoosedBrands != null && !mChoosedBrands.isEmpty()
                                        && mConditionBrandsData != null && !mConditionBrandsData.isEmpty()) {
                                    for (int i = 0; i < mConditionBrandsData.size(); i++) {
                                        ArrayList<ChooseCarResultConditionBrandsBean.BrandBean> brands
                                                = mConditionBrandsData.get(i).getBrands();
                                        if (brands == null) {
                                            continue;
                                        }

                                        for (int j = 0; j < brands.size(); j++) {
                                            for (int k = 0; k < mChoosedBrands.size(); k++) {
                                                if (StringUtils.equals(mChoosedBrands.get(k).getId(), brands.get(j).getId())) {
                                                    mConditionBrandsData.get(i).getBrands().get(j).setChecked(true);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Side-bar entries are the group keys in list order, and the bar
                                // is shown only when groups exist. Otherwise it stays hidden from
                                // the last close.
                                if (mConditionBrandsData != null && !mConditionBrandsData.isEmpty()) {
                                    String[] sBar = new String[mConditionBrandsData.size()];
                                    for (int i = 0; i < mConditionBrandsData.size(); i++) {
                                        sBar[i] = mConditionBrandsData.get(i).getKey();
                                    }
                                    mWaveSideBar.setIndexItems(sBar);
                                    mWaveSideBar.setVisibility(View.VISIBLE);
                                }
                                mConditionBrandsAdapter.notifyDataSetChanged();
                                dismissLoadingView();
                            }
                        },
                        new GsonErrorListener(this) {
                            @Override
                            public void onGsonErrorRespinse(VolleyError volleyError) {
                                dismissLoadingView();
                            }
                        },
                        params);
        VolleyRequestQueueManager.getInstance().addRequest(this,gsonRequest,sVolleyTag);
    }

    /**
     * One row per brand group: the key as a title, over a FullHeightGridView of that group's
     * brands driven by its own BrandsTgvAdapter, bound by group position. A fresh row is inflated
     * on every call.
     */
    private class ConditionBrandsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mConditionBrandsData != null && !mConditionBrandsData.isEmpty() ? mConditionBrandsData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mConditionBrandsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater
                    .from(ChooseCarResultActivity.this)
                    .inflate(R.layout.activity_choose_car_result_listview_brands_item_layout, parent, false);

            ChooseCarResultConditionBrandsBean.BrandsListDataBean bean = mConditionBrandsData.get(position);
            TextView keyTv = (TextView) view.findViewById(R.id.key_tv);
            keyTv.setText(bean.getKey());

            FullHeightGridView tgv = (FullHeightGridView) view.findViewById(R.id.choose_brands_gv);
            tgv.setFocusable(false);
            BrandsTgvAdapter brandsTgvAdapter = new BrandsTgvAdapter(position);
            tgv.setAdapter(brandsTgvAdapter);

            return view;
        }
    }

    /**
     * index is the group's position in mConditionBrandsData. Brands are read from that list on
     * every call, so the checked flag on each BrandBean is the one state that both this grid and
     * choosedBrandsFun see.
     */
    private class BrandsTgvAdapter extends BaseAdapter {
        private int index;

        public BrandsTgvAdapter(int index) {
            this.index = index;
        }

        @Override
        public int getCount() {
            // A group with null or empty brands gives an empty grid.
            return mConditionBrandsData.get(index).getBrands() != null &&
                    !mConditionBrandsData.get(index).getBrands().isEmpty() ?
                    mConditionBrandsData.get(index).getBrands().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mConditionBrandsData.get(index).getBrands().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView
                    = LayoutInflater
                    .from(ChooseCarResultActivity.this)
                    .inflate(R.layout.view_choose_car_result_gridview_brands_item_layout, parent, false);

            final ChooseCarResultConditionBrandsBean.BrandBean item
                    = mConditionBrandsData.get(index).getBrands().get(position);

            // Checked brands get the outlined background; unchecked ones are transparent.
            if (item.isChecked()) {
                itemView.setBackgroundResource(R.drawable.table_btn2_storke_corners_bg_p);
            } else {
                itemView.setBackgroundResource(R.color.transparent);
            }

            ((TextView)itemView.findViewById(R.id.brand_name_tv)).setText(item.getName());

            Glide
                    .with(ChooseCarResultActivity.this.getApplicationContext())
                    .load(item.getLogo())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into((ImageView) itemView.findViewById(R.id.brand_logo_iv));

            // A tap only flips the bean's checked flag and redraws this grid. Nothing changes in
            // the filter until the confirm button runs choosedBrandsFun.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setChecked(!item.isChecked());
                    BrandsTgvAdapter.this.notifyDataSetChanged();
                }
            });

            return itemView;
        }
    }

    /**
     * 关注价格相关
     * @param position
     */
    private void changeFollowState(final int position) {
        // Chooses the add or remove endpoint from the series' current star state. The star is
        // flipped only in a success response, so a failed request leaves the button as it was.
        // position is captured at click time and used again to index mListData when the response
        // arrives.
        if (!mListData.get(position).isStar()) {
            PartnerManager.getInstance().umengEvent(this, "CON-SELECT-RESULT-FOLLOW");
            // 关注
            showLoadingView(false);

            HashMap<String,String> params = new HashMap();

            // The series id is always sent. City id and name come from the application's current
            // city and are sent only when not blank.
            params.put("series_id", mListData.get(position).getSeriesId());

            if (StringUtils.isNotBlank(((AppApplication) getApplicationContext()).getCurrentCity().getId())) {
                params.put("city_id", ((AppApplication) getApplicationContext()).getCurrentCity().getId());
            }
            if (StringUtils.isNotBlank(((AppApplication)getApplicationContext()).getCurrentCity().getName())) {
                params.put("city_name", ((AppApplication) getApplicationContext()).getCurrentCity().getName());
            }

            GsonRequest<BaseJsonBean> gsonRequest =
                    new GsonRequest<BaseJsonBean>(this, Request.Method.POST,
                            ApiEndpoints.ADD_FOLLOW_SERIES,
                            BaseJsonBean.class,
                            new Response.Listener<BaseJsonBean>() {
                                @Override
                                public void onResponse(BaseJsonBean response) {
                                    // On success the star flips, the list redraws the button, and
                                    // a local "app_broadcast_follows_changed" broadcast goes out
                                    // for any listeners.
                                    mListData.get(position).setStar(!mListData.get(position).isStar());
                                    mAdapter.notifyDataSetChanged();
                                    AppLocalBroadcastManager.getInstance().sendBroadcast(
                                            "app_broadcast_follows_changed");
                                    dismissLoadingView();
                                }
                            },
                            new GsonErrorListener(this) {
                                @Override
                                public void onGsonErrorRespinse(VolleyError volleyError) {
                                    dismissLoadingView();
                                }
                            },
                            params);
            VolleyRequestQueueManager.getInstance().addRequest(this,gsonRequest,sVolleyTag);
        } else {
            // Unfollow path, the same as the follow path except for the endpoint and the analytics
            // event name.
            PartnerManager.getInstance().umengEvent(this, "CON-SELECT-RESULT-UNFOLLOW");
            // 取消关注
            showLoadingView(false);

            HashMap<String,String> params = new HashMap();

            params.put("series_id", mListData.get(position).getSeriesId());

            if (StringUtils.isNotBlank(((AppApplication) getApplicationContext()).getCurrentCity().getId())) {
                params.put("city_id", ((AppApplication) getApplicationContext()).getCurrentCity().getId());
            }
            if (StringUtils.isNotBlank(((AppApplication)getApplicationContext()).getCurrentCity().getName())) {
                params.put("city_name", ((AppApplication) getApplicationContext()).getCurrentCity().getName());
            }

            GsonRequest<BaseJsonBean> gsonRequest =
                    new GsonRequest<BaseJsonBean>(this, Request.Method.POST,
                            ApiEndpoints.REMOVE_FOLLOW_SERIES,
                            BaseJsonBean.class,
                            new Response.Listener<BaseJsonBean>() {
                                @Override
                                public void onResponse(BaseJsonBean response) {
                                    mListData.get(position).setStar(!mListData.get(position).isStar());
                                    mAdapter.notifyDataSetChanged();
                                    AppLocalBroadcastManager.getInstance().sendBroadcast(
                                            "app_broadcast_follows_changed");
                                    dismissLoadingView();
                                }
                            },
                            new GsonErrorListener(this) {
                                @Override
                                public void onGsonErrorRespinse(VolleyError volleyError) {
                                    dismissLoadingView();
                                }
                            },
                            params);
            VolleyRequestQueueManager.getInstance().addRequest(this,gsonRequest,sVolleyTag);
        }
    }

    /**
     * 查询操作
     */
    private void findFun() {
        // Marks a find as in progress and empties the list while it runs. The price range is
        // always sent, and conditions are sent grouped by type.
        showLoadingView(false);

        isFind = true;

        if (mListData != null) {
            mListData.clear();
            mFooterViewEndTv.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        HashMap<String,String> params = new HashMap();

        params.put("min_price", "" + mMinPrice);
        params.put("max_price", "" + mMaxPrice);

        // Ids are grouped by condition type, one field per type, with ids joined by commas.
        // Example: type t1 with ids 1 and 4 plus type t2 with id 2 gives t1=1,4 and t2=2. A null
        // or empty condition list sends only the prices.
        if (mFindConditionsData != null) {
            HashMap<String, ArrayList<String>> temp = new HashMap<>();

            for (int i=0; i<mFindConditionsData.size(); i++) {
                ChooseCarConditionResultBean.FindConditionBean bean = mFindConditionsData.get(i);
                if (temp.containsKey(bean.getType())) {
                    // Copies the type's id list, appends, and stores the copy back; the result is
                    // the same as appending in place.
                    ArrayList<String> url = (ArrayList<String>) temp.get(bean.getType()).clone();
                    url.add(bean.getId());
                    temp.put(bean.getType(), url);
                } else {
                    ArrayList<String> url = new ArrayList<String>();
                    url.add(bean.getId());
                    temp.put(bean.getType(), url);
                }
            }

            if (!temp.isEmpty()) {
                // Each type becomes its own field, so HashMap iteration order does not affect the
                // request.
                for (String key : temp.keySet()) {
                    params.put(key, StringUtils.join(temp.get(key).toArray(), ","));
                }
            }
        }

        GsonRequest<FindCarBean> gsonRequest =
                new GsonRequest<FindCarBean>(this, Request.Method.POST,
                        ApiEndpoints.FIND,
                        FindCarBean.class,
                        new Response.Listener<FindCarBean>() {
                            @Override
                            public void onResponse(FindCarBean response) {
                                // On success the new find URL replaces mFindUrl, and an initial
                                // load is posted, which sends that URL as "params" and starts
                                // again from page 1.
                                isFind = false;

                                mFindUrl = response.getData().getUrl();
                                mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);

                                dismissLoadingView();
                            }
                        },
                        new GsonErrorListener(this) {
                            @Override
                            public void onGsonErrorRespinse(VolleyError volleyError) {
                                // On failure isFind stays true, so retrying from the failure view
                                // runs findFun again.
                                dismissLoadingView();
                                showNetWorkFailedView((ViewGroup) findViewById(R.id.root_rl));
                            }
                        },
                        params);
        VolleyRequestQueueManager.getInstance().addRequest(this,gsonRequest,sVolleyTag);
    }

    private void delFindConditionFun(ChooseCarConditionResultBean.FindConditionBean bean) {

        // Removes the first condition with the same name, matched by name rather than identity. A
        // null bean or null list removes nothing, but findFun still runs.
        if (bean != null && mFindConditionsData != null) {
            for (int i=0; i<mFindConditionsData.size(); i++) {
                if (StringUtils.equals(bean.getName(), mFindConditionsData.get(i).getName())) {
                    mFindConditionsData.remove(i);
                    break;
                }
            }
        }

        findFun();
    }

    /**
     * 修改条件
     */
    private void goModifyConditionFun() {
        // Opens the condition screen with the current find URL. FLAG_ACTIVITY_CLEAR_TOP makes
        // Android finish the activities above an existing instance of that screen in the task,
        // this one included, rather than stacking a new one.
        Intent it = new Intent(this, ChooseCarConditionActivity.class);
        it.putExtra(ChooseCarResultActivity.INTENT_KEY_FIND_URL, mFindUrl);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }


    /**
     * 选择品牌
     */
    private void choosedBrandsFun() {
        // Chosen brands are rebuilt from scratch from the checked flags in the loaded tree.
        // Confirming before the tree loads empties the selection; a group without brands adds none.
        mChoosedBrands.clear();
        for (int i=0; i<mConditionBrandsData.size(); i++) {
            if (mConditionBrandsData.get(i).getBrands() == null) {
                continue;
            }
            // ArrayList.clone is shallow, so mChoosedBrands receives the same BrandBean objects
            // that are in the tree. Later code reads only their ids.
            ArrayList<ChooseCarResultConditionBrandsBean.BrandBean> beans
                    = (ArrayList<ChooseCarResultConditionBrandsBean.BrandBean>)
                    mConditionBrandsData.get(i).getBrands().clone();
            for (int j=0; j<beans.size(); j++) {
                if (beans.get(j).isChecked()) {
                    mChoosedBrands.add(beans.get(j));
                }
            }
        }

        // The drawer is closed only if it is open, then page 1 reloads with the new brand_ids.
        if (mVerticalDrawerLayout.isDrawerOpen(mDrawerMenuRl)) {
            mVerticalDrawerLayout.closeDrawer(Gravity.TOP);
        }

        // 按已选品牌重新获取数据
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);

    }

    /**
     * Reads mListData live, so positions map directly to list indexes and null data gives zero
     * rows. A fresh row is inflated on every call.
     */
    private class SeriesListAdapter extends BaseAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView
                    = LayoutInflater
                    .from(ChooseCarResultActivity.this)
                    .inflate(R.layout.activity_choose_car_result_list_series_item_layout, null);

            TextView seriesNameTv = (TextView) itemView.findViewById(R.id.series_name_tv);
            seriesNameTv.setText(mListData.get(position).getName());

            TextView seriesPriceTv = (TextView) itemView.findViewById(R.id.series_price_tv);
            // The price label joins the series' min and max values exactly as returned, with no
            // formatting.
            seriesPriceTv.setText("指导价："
                    + mListData.get(position).getMinPrice()
                    + "万-"
                    + mListData.get(position).getMaxPrice()
                    + "万");

            // 关注问题
            TextView followTv = (TextView) itemView.findViewById(R.id.follow_tv);

            // The button text and style follow isStar. The click passes this row's position to
            // changeFollowState, which flips the state only after the server accepts it.
            if (mListData.get(position).isStar()) {
                followTv.setText("取消关注");
                followTv.setBackground(getResources().getDrawable(R.drawable.btn_white_stroke_gray_corners_12dp));
                followTv.setTextColor(getResources().getColor(R.color.black_color_word2));
            } else {
                followTv.setText("关注降价");
                followTv.setBackground(getResources().getDrawable(R.drawable.btn_blue_stroke_blue_corners_12dp));
                followTv.setTextColor(getResources().getColor(R.color.blue_color7));
            }

            followTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeFollowState(position);
                }
            });

            ImageView logoIv = (ImageView) itemView.findViewById(R.id.series_logo_iv);

            Glide
                    .with(ChooseCarResultActivity.this.getApplicationContext())
                    .load(mListData.get(position).getPic())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into(logoIv);

            View dividerView = itemView.findViewById(R.id.divider_view);

            return itemView;
        }
    }

    /**
     * 跳转到系列详情页
     * @param position
     */
    private void goSeriesDetailFun(final int position) {

        // Opens the series detail screen with the row's series id and name as extras.
        Intent it = new Intent(this, SeriesDetailActivity.class);
        it.putExtra("series_id", mListData.get(position).getSeriesId());
        it.putExtra("series_name", mListData.get(position).getName());
        startActivity(it);

    }

    private void setActionbar(String title) {
        // Sets the placeholder view to the status bar height so the custom title bar sits below
        // it. The up button finishes this screen, and a blank title leaves the title text empty.
        View statusBarView = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回事件处理
                ChooseCarResultActivity.this.finish();
            }
        });

        // 标题文字
        if (StringUtils.isNotBlank(title)) {
            ((TextView)findViewById(R.id.titleView)).setText(title);
        } else {
            ((TextView)findViewById(R.id.titleView)).setText("");
        }
    }

}
