/*
 * Builds a car-finder screen: a price range bar, condition cells and hot brands sit in a header
 * above a brand list, and picking a brand opens a right-hand drawer listing that brand's series.
 * The first load posts mFindUrl to FIND_INDEX and fills mData, mHotsData, mHotBrandsData, mCnt and
 * mBrandsListData, which the adapters read directly as shared state. Releasing a price pin or
 * toggling a condition calls findFun, which posts the current filter and stores the returned count
 * and URL; the confirm button and the condition screen pass that URL on. Server loads and the
 * series view refresh go through mHandler messages, and every request carries sVolleyTag so
 * onDestroyView can cancel them together. initView must have found every view before any data
 * callback runs, because the callbacks write into those fields.
 */
package cn.alvavo.quoteguy.choosecar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.beans.ChooseCarBean;
import cn.alvavo.quoteguy.beans.FindCarBean;
import cn.alvavo.quoteguy.beans.FollowsSeriesBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.NetworkInitFailedUtil;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.FullHeightGridView;
import cn.alvavo.quoteguy.widget.WaveSideBar;
import cn.alvavo.quoteguy.widget.rangebar.RangeBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ChooseCarFragment extends Fragment {

    /**
     * Initial pin positions for the range bar; 101 is one tick past the 100 limit, so the right
     * pin starts in the slot that the pin text shows as "100+" and the change listener treats as
     * having no upper bound.
     */
    private static final int DEFAULT_LEFT_PRICE = 0;

    private static final int DEFAULT_RIGHT_PRICE = 101;

    /**
     * Message codes for mHandler; handleMessage maps each one to the brand load, the series load
     * or the series view rebuild.
     */
    private static final int HANDLER_MESSAGE_GET_DATA_BRANDS = 1000;
    private static final int HANDLER_MESSAGE_GET_DATA_SERIES = 1002;
    private static final int HANDLER_MESSAGE_INIT_VIEW_SERIES = 1003;

    /**
     * Root view from onCreateView; initView looks up views in it, and the failure overlay is
     * attached to it after a cast to ViewGroup.
     */
    private View mView;
    /**
     * Filled in onActivityCreated from the class name plus the current time; every request here is
     * added under this tag, which onDestroyView uses to cancel them all at once.
     */
    private String sVolleyTag = "";
    /**
     * Shared progress overlay, null until initView; showProgressDialog and dismissProgressDialog
     * check for null, so calls made before initView do nothing.
     */
    private View mProgressRl = null;

    public static ChooseCarFragment newInstance() {
        return new ChooseCarFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_choose_car_layout, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The time suffix gives this fragment's requests a tag of their own, so cancelling them
        // leaves requests tagged by other screens alone.
        sVolleyTag = this.getClass().getName() + DateTimeUtils.getCurTimeLong();
        // The handler is created on the main thread, so every message it handles runs there in
        // posting order, between UI events.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_GET_DATA_BRANDS:
                        getDataFromServer();
                        break;
                    case HANDLER_MESSAGE_GET_DATA_SERIES:
                        // msg.obj is whatever onDrawerOpened read from the drawer's tag, which
                        // selectedBrand sets to the chosen BrandBean.
                        getSeriesDataFromServer((ChooseCarBean.BrandBean) msg.obj);
                        break;
                    case HANDLER_MESSAGE_INIT_VIEW_SERIES:
                        initSeriesListForData();
                        break;
                }
            }
        };
        // initView runs first, and the brands load is only queued here, so the load and its
        // callbacks find every view already in place.
        initView();
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA_BRANDS);
    }

    /**
     * Drawer holding the series list; mMenuCloseRl is a close bar shown only once a series list is
     * bound, and mDrawerMenuLl is the drawer panel that also carries the selected brand as its
     * tag.
     */
    private DrawerLayout mDrawerLayout;
    private View mMenuCloseRl;
    private View mDrawerMenuLl;

    private View mHeaderView;
    private RangeBar mPriceRange;
    private TextView mChoosePriceTv;
    private FullHeightGridView mChooseConditionGv;
    private ChooseConditionAdapter mChooseConditionAdapter;
    private TextView mChooseConfirmTv;

    private View mChooseHotBrandsLl;
    private FullHeightGridView mChooseHotBrandsGv;
    private HotBrandsAdapter mHotBrandsAdapter;

    private ListView mBrandsLv;
    private BrandsListAdapter mBrandsAdapter;
    private WaveSideBar mWaveSideBar;

    private ListView mSeriesLv;
    private SeriesListAdapter mSeriesAdapter;

    private Handler mHandler = null;

    /**
     * Full data of the first load; besides the fields below, initBrandsListForData reads the keys
     * of its brands map to fill the side bar.
     */
    private ChooseCarBean.ChooseCarDataBean mData;
    /**
     * Condition cells; each bean's checked flag is flipped in place by a click and read by findFun
     * when it builds the request.
     */
    private ArrayList<ChooseCarBean.HotBean> mHotsData;
    private ArrayList<ChooseCarBean.BrandBean> mHotBrandsData;
    /**
     * Number of matching cars, set from the first load's cnt and then from each successful
     * findFun's num; findConfirmFun shows it on the confirm button.
     */
    private int mCnt = 0;
    /**
     * Sent as the single "params" value of the first load and replaced by the url each successful
     * findFun returns; both the result screen and the condition screen receive the current value.
     */
    private static final String DEFAULT_FIND_URL = "1-100-0-0-0-0-0-0-0-0-0-0-0";
    private String mFindUrl = DEFAULT_FIND_URL;
    /**
     * Brand rows behind mBrandsLv; BrandsListAdapter shows a key heading only where a row's key
     * differs from the previous row's, so brands sharing a key appear under one heading when they
     * are adjacent.
     */
    private ArrayList<ChooseCarBean.BrandBean> mBrandsListData = null;
    private String mPriceCondition = "";
    /**
     * Series of the brand whose drawer is open; set by a matching series response and reset to
     * null by closeSeriesMenu when the drawer closes.
     */
    private ArrayList<FollowsSeriesBean.SeriesBean> mSeriesListData = null;

    /**
     * Price bounds in range-bar ticks: 0 is the lowest tick, 100 the highest numbered tick, and
     * 101 stands for "above 100", meaning no upper bound.
     */
    private static final int DEFAULT_MIN_PRICE = 0;
    private static final int DEFAULT_LIMIT_PRICE = 100;
    private static final int DEFAULT_MAX_PRICE = 101;
    /**
     * Tick indices saved when a pin is released; findFun sends them as min_price and max_price and
     * goFindCarResult passes them to the result screen, so the untouched defaults send 0 and 101.
     */
    private int mMinPrice = DEFAULT_MIN_PRICE;
    private int mMaxPrice = DEFAULT_MAX_PRICE;

    private void initView() {
        mProgressRl = mView.findViewById(R.id.progress_rl);

        mDrawerMenuLl = mView.findViewById(R.id.drawer_menu_ll);
        // The drawer panel's width is set to the screen width in pixels, so the open series drawer
        // covers the whole screen width.
        ViewGroup.LayoutParams lp = mDrawerMenuLl.getLayoutParams();
        lp.width = ScreenExtUtils.getScreenWidthPx(getActivity());
        mDrawerMenuLl.setLayoutParams(lp);

        mDrawerLayout = (DrawerLayout) mView.findViewById(R.id.drawer_layout);
        // Locked closed so a swipe cannot open the drawer with no brand chosen; only selectedBrand
        // opens it, onDrawerOpened unlocks it so it can be swiped shut, and closeSeriesMenu locks
        // it again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Unlocking on open lets the user close the drawer by swiping while it shows a
                // brand.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                Message msg = new Message();
                msg.what = HANDLER_MESSAGE_GET_DATA_SERIES;
                // The tag set by selectedBrand travels as msg.obj, so the series load always asks
                // for the brand the drawer was opened for.
                msg.obj = drawerView.getTag();
                mHandler.sendMessage(msg);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing, by swipe or by code, relocks the drawer and drops the series data
                // through closeSeriesMenu.
                closeSeriesMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mMenuCloseRl = mView.findViewById(R.id.menu_close_rl);

        // A click on the drawer panel itself closes the drawer.
        mDrawerMenuLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT, true);
            }
        });

        // The header is inflated with no parent and then added to mBrandsLv below, so the price
        // bar, conditions and hot brands scroll away with the brand list.
        mHeaderView = View.inflate(getContext(), R.layout.fragment_choose_car_listview_header_view_layout, null);
        mPriceRange = (RangeBar) mHeaderView.findViewById(R.id.choose_price_rangebar);
        mChoosePriceTv = (TextView) mHeaderView.findViewById(R.id.choose_price_tv);
        // Start with the full range: pins at 0 and 101.
        mPriceRange.setRangePinsByValue(DEFAULT_LEFT_PRICE, DEFAULT_RIGHT_PRICE);
        mPriceRange.setPinTextListener(new RangeBar.OnRangeBarTextListener() {
            @Override
            public String getPinValue(RangeBar rangeBar, int tickIndex) {
                // Pin text is the tick index itself, except ticks above 100; e.g. tick 101 shows
                // "100+" and tick 35 shows "35".
                return tickIndex > DEFAULT_LIMIT_PRICE ? DEFAULT_LIMIT_PRICE + "+" : String.valueOf(tickIndex);
            }
        });
        mPriceRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex,
                                              int rightPinIndex, String leftPinValue, String rightPinValue) {
                // The four branches cover every pair of pins, split by left at 0 or above and
                // right at 100 or below or above; e.g. 0 and 101 give the no-limit label, 0 and 30
                // give "30万以下", 20 and 101 give "20万以上", and 10 and 40 give "10-40万".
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
        // Only a pin release starts a search, so dragging updates the label without sending a
        // request for every tick passed.
        mPriceRange.setOnRangeBarActionUpListener(new RangeBar.OnRangeBarActionUpListener() {
            @Override
            public void onActionUp(RangeBar rangeBar, int leftPinIndex,
                                   int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Tick indices are stored directly as prices, so a right pin on 101 sends
                // max_price 101 to the server.
                mMinPrice = leftPinIndex;
                mMaxPrice = rightPinIndex;
                findFun();
            }
        });

        mChooseConditionGv = (FullHeightGridView) mHeaderView.findViewById(R.id.choose_condition_gv);
        mChooseConditionGv.setFocusable(false);
        mChooseConfirmTv = (TextView) mHeaderView.findViewById(R.id.choose_confirm_tv);
        // The confirm button opens the result screen with the URL and prices from the last
        // successful search.
        mChooseConfirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goFindCarResult();
            }
        });

        mChooseHotBrandsLl = mHeaderView.findViewById(R.id.choose_hot_brands_ll);
        mChooseHotBrandsGv = (FullHeightGridView) mHeaderView.findViewById(R.id.choose_hot_brands_gv);
        mChooseHotBrandsGv.setFocusable(false);

        mBrandsLv = (ListView) mView.findViewById(R.id.brands_lv);
        mBrandsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A header row reports id -1; for brand rows the id is BrandsListAdapter's
                // getItemId, the data index, while position is one higher because of the header,
                // so id is the value used to index mBrandsListData.
                if (-1L != id) {
                    selectedBrand(mBrandsListData.get((int) id));
                }
            }
        });
        // The adapter is created only once and reads mBrandsListData on demand, so it can be bound
        // before any data has arrived and shows no rows until then.
        if (null == mBrandsAdapter) {
            mBrandsAdapter = new BrandsListAdapter();
        }
        // The header is added before setAdapter, which older platform versions require, and is
        // marked not selectable so tapping it gives no item click.
        mBrandsLv.addHeaderView(mHeaderView, null, false);
        mBrandsLv.setAdapter(mBrandsAdapter);

        mWaveSideBar = (WaveSideBar) mView.findViewById(R.id.side_bar);
        mWaveSideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
            @Override
            public void onSelectIndexItem(String index) {
                // "选" is the first side bar entry set by initBrandsListForData and scrolls back to
                // the header; any other entry scrolls to the first brand with that key, and an
                // entry with no matching brand leaves the list where it is.
                if (!StringUtils.equals(index, "选")) {
                    for (int i = 0; i < mBrandsListData.size(); i++) {
                        if (StringUtils.equals(index, "" + mBrandsListData.get(i).getKey())) {
                            // list position 0 is the header view
                            mBrandsLv.setSelection(i + 1);
                            return;
                        }
                    }
                } else {
                    mBrandsLv.setSelection(0);
                }
            }
        });

        mSeriesLv = (ListView) mView.findViewById(R.id.series_lv);
        // The series list has no header, so position indexes mSeriesListData directly.
        mSeriesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goSeriesDetailFun(mSeriesListData.get(position));
            }
        });
    }

    /**
     * Run once after the first load: shows the price section and binds the condition and hot brand
     * grids only when their data are non-empty, leaving an empty condition grid without an
     * adapter.
     */
    private void initHeaderViewForData() {
        mHeaderView.findViewById(R.id.price_title_rl).setVisibility(View.VISIBLE);
        mPriceRange.setVisibility(View.VISIBLE);
        if (null != mHotsData && !mHotsData.isEmpty()) {
            if (null == mChooseConditionAdapter) {
                mChooseConditionAdapter = new ChooseConditionAdapter();
            }
            mChooseConditionGv.setAdapter(mChooseConditionAdapter);
            mChooseConditionGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The event name carries the 1-based cell number, e.g. the third cell sends
                    // "SELECT-CON3".
                    PartnerManager.getInstance().umengEvent(getActivity(), "SELECT-CON" + (position + 1));
                    // Cells inside mHotsData toggle their condition and search again; the extra
                    // last cell, at position equal to the size, opens the condition screen
                    // instead.
                    if (position < mHotsData.size()) {
                        mHotsData.get(position).setChecked(!mHotsData.get(position).isChecked());
                        mChooseConditionAdapter.notifyDataSetChanged();
                        findFun();
                    } else {
                        goChooseCarCondition();
                    }
                }
            });
        }

        if (null != mHotBrandsData && !mHotBrandsData.isEmpty()) {
            if (null == mHotBrandsAdapter) {
                mHotBrandsAdapter = new HotBrandsAdapter();
            }
            mChooseHotBrandsGv.setAdapter(mHotBrandsAdapter);
            mChooseHotBrandsGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedBrand(mHotBrandsData.get(position));
                }
            });
        } else {
            // With no hot brands the whole hot brand section is hidden rather than left as an
            // empty grid.
            mChooseHotBrandsLl.setVisibility(View.GONE);
        }
    }

    private void initBrandsListForData() {
        // The adapter reads mBrandsListData on demand, so this notify is what makes the first
        // load's brand rows appear.
        mBrandsAdapter.notifyDataSetChanged();
        if (null != mBrandsListData && !mBrandsListData.isEmpty()) {
            // Side bar entries are "选" followed by the brand map's keys in the order the map
            // iterates them; e.g. keys A, B, C give ["选", "A", "B", "C"].
            List<String> mapKeyList = new ArrayList<>(mData.getBrands().keySet());
            String[] sBar = new String[mapKeyList.size() + 1];
            sBar[0] = "选";
            for (int i = 0; i < mapKeyList.size(); i++) {
                sBar[i + 1] = mapKeyList.get(i);
            }
            mWaveSideBar.setIndexItems(sBar);
            // The side bar is shown only when there are brands; otherwise it keeps the visibility
            // the layout gives it.
            mWaveSideBar.setVisibility(View.VISIBLE);
        }
    }

    private void initSeriesListForData() {
        // A null or empty list leaves the previous binding and keeps the close bar as it was;
        // otherwise the adapter is created once and set again so the list redraws with the new
        // series.
        if (null != mSeriesListData && !mSeriesListData.isEmpty()) {
            if (null == mSeriesAdapter) {
                mSeriesAdapter = new SeriesListAdapter();
            }
            mSeriesLv.setAdapter(mSeriesAdapter);
            mMenuCloseRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First load of the screen; on success it fills every shared data field and then builds the
     * header, the brand list and the confirm text, and on failure it shows the retry overlay.
     */
    private void getDataFromServer() {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        // The whole filter is sent as one string under "params"; on the first load this is
        // DEFAULT_FIND_URL.
        params.put("params", mFindUrl);
        GsonRequest<ChooseCarBean> gsonRequest =
                new GsonRequest<ChooseCarBean>(this.getContext(), Request.Method.POST, ApiEndpoints.FIND_INDEX, ChooseCarBean.class,
                        new Response.Listener<ChooseCarBean>() {
                            @Override
                            public void onResponse(ChooseCarBean response) {
                                // The fields are assigned before the init methods run because
                                // those methods and the adapters read them.
                                mData = response.getData();
                                mHotsData = mData.getHots();
                                mHotBrandsData = mData.getHotBrands();
                                mCnt = mData.getCnt();
                                mBrandsListData = mData.getBrandsListData();
                                initHeaderViewForData();
                                initBrandsListForData();
                                // Shows the count from this load on the confirm button and enables
                                // it.
                                findConfirmFun();
                                dismissProgressDialog();
                            }
                        },
                        new GsonErrorListener(getContext()) {
                            @Override
                            public void onGsonErrorRespinse(final VolleyError error) {
                                // The failure overlay's retry button posts
                                // HANDLER_MESSAGE_GET_DATA_BRANDS, which runs this load again.
                                showNetWorkFailedView();
                                dismissProgressDialog();
                            }
                        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }

    /**
     * Counts the cars matching the current prices and checked conditions and stores the returned
     * count and URL for the confirm button and the next screens.
     */
    private void findFun() {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        // Prices go as decimal strings; e.g. pins at 10 and 101 send min_price "10" and max_price
        // "101".
        params.put("min_price", mMinPrice + "");
        params.put("max_price", mMaxPrice + "");
        if (null != mHotsData) {
            // Checked conditions are grouped by type, and each type becomes one parameter whose
            // value is the type's URL parts joined by commas; e.g. two checked beans of type x
            // with urls [a] and [b] and one of type y with [c] give x="a,b" and y="c".
            HashMap<String, ArrayList<String>> temp = new HashMap<>();
            for (int i = 0; i < mHotsData.size(); i++) {
                ChooseCarBean.HotBean bean = mHotsData.get(i);
                if (bean.isChecked()) {
                    if (temp.containsKey(bean.getType())) {
                        // Copies are built before adding, so the beans' own url lists are never
                        // changed by addAll and later searches start from the same values.
                        ArrayList<String> url = (ArrayList<String>) temp.get(bean.getType()).clone();
                        url.addAll(bean.getUrl());
                        temp.put(bean.getType(), url);
                    } else {
                        temp.put(bean.getType(), (ArrayList<String>) bean.getUrl().clone());
                    }
                }
            }
            // With nothing checked only the two price parameters are sent.
            if (!temp.isEmpty()) {
                for (String key : temp.keySet()) {
                    params.put(key, StringUtils.join(temp.get(key).toArray(), ","));
                }
            }
        }
        GsonRequest<FindCarBean> gsonRequest =
                new GsonRequest<FindCarBean>(this.getContext(), Request.Method.POST, ApiEndpoints.FIND, FindCarBean.class,
                        new Response.Listener<FindCarBean>() {
                            @Override
                            public void onResponse(FindCarBean response) {
                                // The returned URL replaces mFindUrl, so the confirm button and
                                // the condition screen always carry the filter of the latest
                                // successful search.
                                mCnt = response.getData().getNum();
                                mFindUrl = response.getData().getUrl();
                                findConfirmFun();
                                dismissProgressDialog();
                            }
                        },
                        new GsonErrorListener(getContext()) {
                            @Override
                            public void onGsonErrorRespinse(final VolleyError error) {
                                dismissProgressDialog();
                                // The count and url are of the earlier selection: no results until a find succeeds.
                                mChooseConfirmTv.setEnabled(false);
                            }
                        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }

    /**
     * Condition grid cells: one per entry of mHotsData plus one trailing cell that opens the full
     * condition screen.
     */
    private class ChooseConditionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // e.g. 5 conditions give 6 cells; with no conditions the count is 0, so the trailing
            // cell appears only when there is at least one condition.
            return null == mHotsData || mHotsData.isEmpty() ? 0 : mHotsData.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mHotsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their ViewHolder in the view tag, so child lookups happen only
            // when a cell is first inflated.
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_choose_car_gridview_item_layout, parent, false);
                holder = new ViewHolder();
                holder.itemLayout = convertView.findViewById(R.id.choose_item_layout);
                holder.itemText = (TextView) convertView.findViewById(R.id.choose_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Cells inside mHotsData show the condition name with the checked or unchecked style;
            // the position equal to the size is the trailing cell, always drawn unchecked with its
            // own text colour.
            if (null != mHotsData && position < mHotsData.size()) {
                ChooseCarBean.HotBean item = mHotsData.get(position);
                if (null != item) {
                    holder.itemText.setText(item.getName());
                    if (item.isChecked()) {
                        holder.itemLayout.setBackgroundResource(R.drawable.table_btn2_storke_corners_bg_p);
                        holder.itemText.setTextColor(getContext().getResources().getColor(R.color.blue_color7));
                    } else {
                        holder.itemLayout.setBackgroundResource(R.drawable.table_btn2_storke_corners_bg_n);
                        holder.itemText.setTextColor(getContext().getResources().getColor(R.color.black_color_word2));
                    }
                }
            } else {
                holder.itemText.setText("更多条件");
                holder.itemLayout.setBackgroundResource(R.drawable.table_btn2_storke_corners_bg_n);
                holder.itemText.setTextColor(getContext().getResources().getColor(R.color.red_color4));
            }
            return convertView;
        }

        private class ViewHolder {
            private View itemLayout;
            private TextView itemText;
        }
    }

    /**
     * Loads the series of one brand for the drawer; the bean is captured so the response can be
     * checked against the brand the drawer is showing when it arrives.
     */
    private void getSeriesDataFromServer(final ChooseCarBean.BrandBean bean) {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();
        // The brand's id is the only parameter sent.
        params.put("brand_id", bean.getId());
        GsonRequest<FollowsSeriesBean> gsonRequest =
                new GsonRequest<FollowsSeriesBean>(this.getContext(), Request.Method.POST, ApiEndpoints.GET_SERIES_LIST, FollowsSeriesBean.class,
                        new Response.Listener<FollowsSeriesBean>() {
                            @Override
                            public void onResponse(FollowsSeriesBean response) {
                                // A null response, or one for a brand whose drawer has since
                                // closed, leaves the current list in place, but the view message
                                // is still posted so the drawer is refreshed either way.
                                if (response != null && mDrawerLayout.isDrawerOpen(mDrawerMenuLl) && bean == mDrawerMenuLl.getTag()) {
                                    mSeriesListData = response.getFollowsSeriesListData();
                                }
                                mHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_VIEW_SERIES);
                                dismissProgressDialog();
                            }
                        },
                        new GsonErrorListener(getContext()) {
                            @Override
                            public void onGsonErrorRespinse(final VolleyError error) {
                                // On failure only the overlay is hidden; no view message is
                                // posted, so the drawer keeps whatever it showed before.
                                dismissProgressDialog();
                            }
                        }, params);
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }

    private View mFailedView = null;
    private View mFailedRetryView = null;

    /**
     * At most one failure overlay is attached: any earlier one is removed before a new one is
     * added to the root view, and its retry button is wired each time.
     */
    private void showNetWorkFailedView() {
        if (null != mFailedView) {
            NetworkInitFailedUtil.delFailedView((ViewGroup) mView, mFailedView);
            mFailedView = null;
        }
        mFailedView = NetworkInitFailedUtil.addFailedView(getActivity(), (ViewGroup) mView);
        mFailedRetryView = mFailedView.findViewById(R.id.failed_retry_tv);
        mFailedRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry view is disabled and unhooked before the overlay is removed, so a
                // second tap cannot post another load.
                mFailedRetryView.setEnabled(false);
                mFailedRetryView.setOnClickListener(null);
                mFailedRetryView = null;
                NetworkInitFailedUtil.delFailedView((ViewGroup) mView, mFailedView);
                mFailedView = null;
                mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA_BRANDS);
            }
        });
    }

    /**
     * Brand rows of the main list; getItemId returns the data index, which the list click uses to
     * pick the brand past the header offset.
     */
    private class BrandsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == mBrandsListData ? 0 : mBrandsListData.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated anew rather than reusing convertView, so every call rebuilds
            // the row and starts a fresh logo load.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_choose_car_list_brands_item_layout, null);
            View keyWordLl = view.findViewById(R.id.key_word_ll);
            TextView keyWordTv = (TextView) view.findViewById(R.id.key_word_tv);
            keyWordTv.setText("" + mBrandsListData.get(position).getKey());
            TextView brandNameTv = (TextView) view.findViewById(R.id.brand_name_tv);
            brandNameTv.setText(mBrandsListData.get(position).getName());
            ImageView logoIv = (ImageView) view.findViewById(R.id.brand_logo_iv);
            // Logos load through the application context with a placeholder colour and no fade, so
            // a row never shows another brand's leftover image while loading.
            Glide.with(getContext().getApplicationContext())
                    .load(mBrandsListData.get(position).getLogo())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into(logoIv);
            View dividerView = view.findViewById(R.id.divider_view);
            // The key heading shows on the first row and wherever the key changes, with a divider
            // otherwise; e.g. keys A, A, B put headings on rows 0 and 2 and a divider on row 1.
            // Prefixing "" turns each key into text before StringUtils.equals compares them.
            if (position >= 1 &&
                    StringUtils.equals("" + mBrandsListData.get(position).getKey(), "" + mBrandsListData.get(position - 1).getKey())) {
                keyWordLl.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                keyWordLl.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Series rows in the drawer, each with a follow button whose label and style follow the
     * series' star flag.
     */
    private class SeriesListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == mSeriesListData ? 0 : mSeriesListData.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_choose_car_list_series_item_layout, null);
            TextView brandNameTv = (TextView) itemView.findViewById(R.id.brand_name_tv);
            brandNameTv.setText(mSeriesListData.get(position).getBrandName());
            TextView seriesNameTv = (TextView) itemView.findViewById(R.id.series_name_tv);
            seriesNameTv.setText(mSeriesListData.get(position).getName());
            TextView seriesPriceTv = (TextView) itemView.findViewById(R.id.series_price_tv);
            seriesPriceTv.setText(mSeriesListData.get(position).getPrice());
            TextView followTv = (TextView) itemView.findViewById(R.id.follow_tv);
            // A starred series shows the unfollow label in grey, an unstarred one the follow label
            // in blue.
            if (mSeriesListData.get(position).isStar()) {
                followTv.setText("取消关注");
                followTv.setBackground(getResources().getDrawable(R.drawable.btn_white_stroke_gray_corners_12dp));
                followTv.setTextColor(getResources().getColor(R.color.black_color_word2));
            } else {
                followTv.setText("关注降价");
                followTv.setBackground(getResources().getDrawable(R.drawable.btn_blue_stroke_blue_corners_12dp));
                followTv.setTextColor(getResources().getColor(R.color.blue_color7));
            }
            // The listener captures the row position, and changeFollowState reads that index from
            // mSeriesListData when clicked.
            followTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFollowState(position);
                }
            });

            ImageView logoIv = (ImageView) itemView.findViewById(R.id.series_logo_iv);
            Glide.with(getContext().getApplicationContext())
                    .load(mSeriesListData.get(position).getPic())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into(logoIv);
            View dividerView = itemView.findViewById(R.id.divider_view);
            // Same grouping as the brand rows: the brand name shows only where it differs from the
            // previous row's brand name.
            if (position >= 1 &&
                    StringUtils.equals(mSeriesListData.get(position).getBrandName(), mSeriesListData.get(position - 1).getBrandName())) {
                brandNameTv.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                brandNameTv.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.GONE);
            }
            return itemView;
        }
    }

    /**
     * Hot brand grid cells; a click opens the series drawer for that brand through selectedBrand.
     */
    private class HotBrandsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == mHotBrandsData || mHotBrandsData.isEmpty() ? 0 : mHotBrandsData.size();
        }

        @Override
        public Object getItem(int position) {
            return mHotBrandsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are inflated anew on every call, so each one gets a fresh logo load.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_choose_car_gridview_hot_brands_item_layout, parent, false);

            ChooseCarBean.BrandBean item = mHotBrandsData.get(position);
            TextView brandNameTv = (TextView) view.findViewById(R.id.brand_name_tv);
            brandNameTv.setText(item.getName());
            ImageView logoIv = (ImageView) view.findViewById(R.id.brand_logo_iv);
            Glide.with(getContext().getApplicationContext())
                    .load(item.getLogo())
                    .placeholder(R.color.default_bg_color)
                    .dontAnimate()
                    .into(logoIv);
            return view;
        }
    }

    /**
     * Opens the series detail screen with the series' id and name, then closes the drawer, which
     * clears the series list through onDrawerClosed; a null bean does nothing.
     */
    private void goSeriesDetailFun(FollowsSeriesBean.SeriesBean bean) {
        if (null != bean) {
            Intent it = new Intent(getContext(), SeriesDetailActivity.class);
            it.putExtra("series_id", bean.getId());
            it.putExtra("series_name", bean.getName());
            startActivity(it);
            mDrawerLayout.closeDrawer(Gravity.RIGHT, true);
        }
    }

    /**
     * Writes the latest count onto the confirm button and enables it whatever the count; e.g. mCnt
     * 12 gives "找到了12款车，去看看". A failed findFun disables the button until the next successful call
     * here.
     */
    private void findConfirmFun() {
        if (mCnt > 0) {
            mChooseConfirmTv.setText("找到了" + mCnt + "款车，去看看");
            mChooseConfirmTv.setEnabled(true);
        } else {
            mChooseConfirmTv.setText("找到了0款车，去看看");
            mChooseConfirmTv.setEnabled(true);
        }
    }

    /**
     * Passes the last successful search URL and the raw tick prices, so a max_price of 101 tells
     * the result screen there is no upper limit.
     */
    private void goFindCarResult() {
        PartnerManager.getInstance().umengEvent(getActivity(), "SELECT-RESULT");
        Intent it = new Intent(getContext(), ChooseCarResultActivity.class);
        it.putExtra("find_url", mFindUrl);
        it.putExtra("max_price", mMaxPrice);
        it.putExtra("min_price", mMinPrice);
        startActivity(it);
    }

    /**
     * The brand is stored as the drawer panel's tag before opening; onDrawerOpened reads it back
     * to load series, and the series response compares against it.
     */
    private void selectedBrand(ChooseCarBean.BrandBean brandBean) {
        PartnerManager.getInstance().umengEvent(getActivity(), "SELECT-BRAND");
        mDrawerMenuLl.setTag(brandBean);
        mDrawerLayout.openDrawer(Gravity.RIGHT, true);
    }

    /**
     * The condition screen gets the current search URL so it can start from the filter already
     * chosen.
     */
    private void goChooseCarCondition() {
        Intent it = new Intent(getContext(), ChooseCarConditionActivity.class);
        it.putExtra("find_url", mFindUrl);
        startActivity(it);
    }

    /**
     * Relocks the drawer, hides the close bar and drops the series data; notifying the adapter
     * empties the list because getCount returns 0 for null data.
     */
    private void closeSeriesMenu() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mMenuCloseRl.setVisibility(View.GONE);
        if (null != mSeriesListData) {
            mSeriesListData = null;
        }
        if (mSeriesAdapter != null) {
            mSeriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends a follow request for an unstarred series or an unfollow request for a starred one,
     * with the current city's id and name added only when they are not blank. Only a success flips
     * the star flag, redraws the rows and sends the "app_broadcast_follows_changed" broadcast; a
     * failure just hides the progress overlay and leaves the flag as it was.
     */
    private void changeFollowState(final int position) {
        final FollowsSeriesBean.SeriesBean series = mSeriesListData.get(position);
        // The star flag read at click time picks the endpoint: ADD_FOLLOW_SERIES when not starred,
        // REMOVE_FOLLOW_SERIES when starred.
        if (!mSeriesListData.get(position).isStar()) {
            PartnerManager.getInstance().umengEvent(getActivity(), "SELECT-SERIES-FOLLOW");
            showProgressDialog();
            HashMap<String, String> params = new HashMap<>();
            params.put("series_id", mSeriesListData.get(position).getId());
            if (StringUtils.isNotBlank(((AppApplication) getContext().getApplicationContext()).getCurrentCity().getId())) {
                params.put("city_id", ((AppApplication) getContext().getApplicationContext()).getCurrentCity().getId());
            }
            if (StringUtils.isNotBlank(((AppApplication) getContext().getApplicationContext()).getCurrentCity().getName())) {
                params.put("city_name", ((AppApplication) getContext().getApplicationContext()).getCurrentCity().getName());
            }
            GsonRequest<BaseJsonBean> gsonRequest =
                    new GsonRequest<BaseJsonBean>(this.getContext(), Request.Method.POST, ApiEndpoints.ADD_FOLLOW_SERIES, BaseJsonBean.class,
                            new Response.Listener<BaseJsonBean>() {
                                @Override
                                public void onResponse(BaseJsonBean response) {
                                    // The flip uses the series captured at click time: closing the
                                    // drawer clears mSeriesListData before the response may arrive.
                                    series.setStar(!series.isStar());
                                    mSeriesAdapter.notifyDataSetChanged();
                                    // A local broadcast announces the change through
                                    // AppLocalBroadcastManager, for any screen that registered for
                                    // it.
                                    AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");
                                    dismissProgressDialog();
                                }
                            },
                            new GsonErrorListener(getContext()) {
                                @Override
                                public void onGsonErrorRespinse(final VolleyError error) {
                                    dismissProgressDialog();
                                }
                            }, params);
            VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
        } else {
            // Mirror of the follow branch, sending to the remove endpoint with the same
            // parameters.
            PartnerManager.getInstance().umengEvent(getActivity(), "SELECT-SERIES-UNFOLLOW");
            showProgressDialog();
            HashMap<String, String> params = new HashMap<>();
            params.put("series_id", mSeriesListData.get(position).getId());
            if (StringUtils.isNotBlank(((AppApplication) getContext().getApplicationContext()).getCurrentCity().getId())) {
                params.put("city_id", ((AppApplication) getContext().getApplicationContext()).getCurrentCity().getId());
            }
            if (StringUtils.isNotBlank(((AppApplication) getContext().getApplicationContext()).getCurrentCity().getName())) {
                params.put("city_name", ((AppApplication) getContext().getApplicationContext()).getCurrentCity().getName());
            }
            GsonRequest<BaseJsonBean> gsonRequest =
                    new GsonRequest<BaseJsonBean>(this.getContext(), Request.Method.POST, ApiEndpoints.REMOVE_FOLLOW_SERIES, BaseJsonBean.class,
                            new Response.Listener<BaseJsonBean>() {
                                @Override
                                public void onResponse(BaseJsonBean response) {
                                    // As in the follow branch, the flip uses the series captured
                                    // at click time, not the current list.
                                    series.setStar(!series.isStar());
                                    mSeriesAdapter.notifyDataSetChanged();
                                    AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed");
                                    dismissProgressDialog();
                                }
                            },
                            new GsonErrorListener(getContext()) {
                                @Override
                                public void onGsonErrorRespinse(final VolleyError error) {
                                    dismissProgressDialog();
                                }
                            }, params);
            VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
        }
    }

    /**
     * One overlay is shared by every request in this fragment, so whichever request finishes first
     * hides it.
     */
    private void showProgressDialog() {
        if (null != mProgressRl) {
            mProgressRl.setVisibility(View.VISIBLE);
        }
    }

    private void dismissProgressDialog() {
        if (null != mProgressRl) {
            mProgressRl.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the overlay and cancels every request tagged with sVolleyTag before the views go away,
     * then drops pending handler messages and clears the handler.
     */
    @Override
    public void onDestroyView() {
        dismissProgressDialog();
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        super.onDestroyView();
        if (null != mHandler) {
            // Removing callbacks and messages drops any queued load or view rebuild, so nothing
            // posted earlier runs after the views are destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this page's start under the class's simple name; onPause reports the matching
        // end, so the two bracket each visible period.
        PartnerManager.getInstance().umengOnPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        PartnerManager.getInstance().umengOnPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
