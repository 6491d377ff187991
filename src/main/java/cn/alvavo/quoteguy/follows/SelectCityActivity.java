/*
 * Lets the user pick a city from a province and city list that is downloaded from the server, and
 * hands the chosen city back. onCreate posts GET_DATA to mHandler, which runs getDataFromServer. A
 * successful response stores mData and mListData and posts INIT_VIEW, which runs initView.
 * initView builds the municipality header, the expandable adapter and the letter side bar, then
 * starts the location-permission chain. That chain, driven by mPermissionGrant and
 * checkNeedPermission, asks for coarse location and then fine location, and only when both are
 * granted calls setLocationCity to fill the header's current-city entry. Every selection path ends
 * in selectedCity, which broadcasts the CityBean, sets it as the activity result and finishes.
 */
package cn.alvavo.quoteguy.follows;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.FollowsCitiesBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.PermissionUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.StrUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.WaveSideBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 选择跟车城市页
 */
public class SelectCityActivity extends BaseFragmentActivity {

    private static final String LOGTAG = SelectCityActivity.class.getSimpleName() + ":";

    /**
     * Tag attached to every request this screen queues, so onDestroy can cancel this instance's
     * requests by tag. It is built in onCreate from the class name plus
     * DateTimeUtils.getCurTimeLong().
     */
    private String sVolleyTag = "";
    /**
     * 获取数据消息
     */
    private static final int HANDLER_MESSAGE_GET_DATA = 1000;
    /**
     * 初始化View
     */
    private static final int HANDLER_MESSAGE_INIT_VIEW = 1001;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the looper
     * of the thread running onCreate (the main thread). onDestroy clears it and sets it to null.
     */
    private Handler mHandler = null;

    /**
     * Intent 数据Key
     */
    public static final String INTENT_KEY_RESULT_OK_DATA = "city_data";

    /**
     * View Root
     */
    private View mRootRl;
    /**
     * 展开型ListView
     */
    private ExpandableListView mExpandableListView;
    //适配器
    private SelectCityAdapter mAdapter;
    //当前城市
    private String mCurrentCity = null;
    /**
     * Header label for the located city. It only shows text after a location fix matches a city in
     * mListData; until then mCurrentCity stays null and clicks on it are ignored.
     */
    private TextView mCurrentCityTv = null;
    //请求定位进度条
    private ProgressBar mRequestLocProgress = null;
    //右边的索引
    private WaveSideBar mWaveSideBar;
    //请求到的数据
    private FollowsCitiesBean.FollowsCitiesDataBean mData = null;
    //List数据
    private ArrayList<FollowsCitiesBean.ProvinceBean> mListData = null;

    /**
     * Set only in mPermissionGrant.onPermissionGranted and never reset. Location starts only once
     * both this flag and mPermissionFineLocation are true.
     */
    private boolean mPermissionCoarseLocation = false;
    private boolean mPermissionFineLocation = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any request is queued, so the first request already carries the tag that
        // onDestroy cancels by.
        sVolleyTag = this.getClass().getName() + DateTimeUtils.getCurTimeLong();
        setContentView(R.layout.activity_select_city_layout);

        setActionbar("选择城市");

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_GET_DATA: //获取数据
                        getDataFromServer();
                        break;
                    case HANDLER_MESSAGE_INIT_VIEW: //mData 初始化到UI
                        initView();
                        break;
                }
            }
        };

        // The load is posted rather than called, so it runs after onCreate returns and the layout
        // and action bar are already set up.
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
        // Requests are cancelled before the activity is torn down, so a late response cannot post
        // INIT_VIEW to a handler that is about to be cleared.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        super.onDestroy();

        if(mHandler != null){
            // Passing null removes every pending callback and message, so a queued GET_DATA or
            // INIT_VIEW cannot run after destruction.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        // Releases the location client held by PartnerManager. setLocationCity also releases it
        // after each location callback.
        PartnerManager.getInstance().onDestroyAMapLocationClient();
    }

    /**
     * Returning from the app's settings re-runs the permission check. The flags are still unset at
     * that point, so the request chain starts again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 申请权限
        if (PermissionUtils.CODE_APP_SETTINGS == requestCode) {
            checkNeedPermission();
        }
    }

    @Override
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();
        // Retry re-posts GET_DATA and follows the same path as the first load in onCreate.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
    }

    /**
     * 选择城市/返回上级页
     * @param cityBean
     */
    private void selectedCity(CityBean cityBean){
        // A null cityBean returns no result and does not finish the screen, but the analytics
        // event below is still logged.
        if(cityBean != null){
            // 广播
            Intent it = new Intent("app_broadcast_selected_city");
            it.putExtra(INTENT_KEY_RESULT_OK_DATA, cityBean);
            AppLocalBroadcastManager.getInstance().sendBroadcast(it);

            Intent intent = new Intent();
            intent.putExtra(INTENT_KEY_RESULT_OK_DATA, cityBean);
            setResult(RESULT_OK, intent);
            finish();
        }

        // Logged on every call, including when cityBean is null.
        PartnerManager.getInstance().umengEvent(this, "CITY-CLICK");
    }

    /**
     * 请求数据
     */
    private void getDataFromServer(){
        showLoadingView(true);

        // The map is left empty, so the GET request carries no extra parameters.
        HashMap<String, String> params = new HashMap<>();

        GsonRequest<FollowsCitiesBean> gsonRequest = new GsonRequest<>(
                this,
                Request.Method.GET,
                ApiEndpoints.GET_PROVINCES_CITIES,
                FollowsCitiesBean.class,
                new Response.Listener<FollowsCitiesBean>() {
                    @Override
                    public void onResponse(FollowsCitiesBean response) {
                        // mData keeps the municipalities and provinces that initView reads.
                        // mListData is the list that the adapter, the click listeners, the side
                        // bar lookup and getCityBean all index into, so their positions always
                        // agree.
                        mData = response.getData();

                        mListData = mData.getProvincesListData();

                        // initView is posted rather than called here, so it runs as a separate
                        // message on the handler's looper.
                        mHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_VIEW);

                        dismissLoadingView();
                    }
                },
                new GsonErrorListener(this) {
                    @Override
                    public void onGsonErrorRespinse(VolleyError error) {
                        dismissLoadingView();

                        // On failure, the network-failed view is placed in root_rl. Its retry goes
                        // through netWorkFailedRetry, which posts GET_DATA again.
                        showNetWorkFailedView((ViewGroup) findViewById(R.id.root_rl));
                    }
                },
                params
        );

        // Queued under sVolleyTag so onDestroy can cancel it.
        VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
    }

    //初始化UI
    private void initView(){
        // Nothing is built until a response has set mData.
        if (mData == null) return;

        showLoadingView(true);

        mRootRl = findViewById(R.id.root_rl);
        mExpandableListView = (ExpandableListView) findViewById(R.id.select_follows_city_list);
        // Passing null removes the default expand arrow from group rows.
        mExpandableListView.setGroupIndicator(null);

        // Inflated without a parent because the list attaches it through addHeaderView below.
        LinearLayout hearderView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_select_city_list_header_layout, null);//header布局
        mCurrentCityTv = (TextView) hearderView.findViewById(R.id.current_city_tv);
        mCurrentCityTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentCity == null)
                    return;

                // After the null check, blank names are skipped too. The name is looked up again
                // so the selection uses the list's own CityBean rather than a new one.
                if (StringUtils.isNotBlank(mCurrentCity)) {
                    CityBean cityBean = getCityBean(mCurrentCity);
                    if (cityBean != null) {
                        selectedCity(cityBean);
                    }
                }
            }
        });
        //北京，天津 ，上海，重庆 特殊CityBean
        if (mData.getMunicipalities() != null && !mData.getMunicipalities().isEmpty()) {
            for (int ii = 0; ii < mData.getMunicipalities().size(); ii++) {
                final CityBean cityBean = mData.getMunicipalities().get(ii);
                if (StringUtils.contains(cityBean.getName(), "北京")) {
                    hearderView.findViewById(R.id.municipality_bj_tv).setTag(cityBean);
                    ((TextView) hearderView.findViewById(R.id.municipality_bj_tv)).setText(cityBean.getName());
                    hearderView.findViewById(R.id.municipality_bj_tv).setVisibility(View.VISIBLE);
                    hearderView.findViewById(R.id.municipality_bj_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedCity((CityBean) v.getTag());
                        }
                    });
                }
                if (StringUtils.contains(cityBean.getName(), "天津")) {
                    hearderView.findViewById(R.id.municipality_tj_tv).setTag(cityBean);
                    ((TextView) hearderView.findViewById(R.id.municipality_tj_tv)).setText(cityBean.getName());
                    hearderView.findViewById(R.id.municipality_tj_tv).setVisibility(View.VISIBLE);
                    hearderView.findViewById(R.id.municipality_tj_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedCity((CityBean) v.getTag());
                        }
                    });
                }
                if (StringUtils.contains(cityBean.getName(), "上海")) {
                    hearderView.findViewById(R.id.municipality_sh_tv).setTag(cityBean);
                    ((TextView) hearderView.findViewById(R.id.municipality_sh_tv)).setText(cityBean.getName());
                    hearderView.findViewById(R.id.municipality_sh_tv).setVisibility(View.VISIBLE);
                    hearderView.findViewById(R.id.municipality_sh_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedCity((CityBean) v.getTag());
                        }
                    });
                }
                if (StringUtils.contains(cityBean.getName(), "重庆")) {
                    hearderView.findViewById(R.id.municipality_cq_tv).setTag(cityBean);
                    ((TextView) hearderView.findViewById(R.id.municipality_cq_tv)).setText(cityBean.getName());
                    hearderView.findViewById(R.id.municipality_cq_tv).setVisibility(View.VISIBLE);
                    hearderView.findViewById(R.id.municipality_cq_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedCity((CityBean) v.getTag());
                        }
                    });
                }
            }
        }
        // The progress bar lives in the header. It is shown at the end of initView and hidden when
        // the user refuses permission or when a location callback arrives.
        mRequestLocProgress = (ProgressBar) hearderView.findViewById(R.id.request_loc_progress);
        mExpandableListView.addHeaderView(hearderView);
        // The adapter is created once and reused if initView runs again. It reads mListData
        // directly, so it always reflects the latest response.
        if (mAdapter == null) {
            mAdapter = new SelectCityAdapter();
        }
        mExpandableListView.setAdapter(mAdapter);

        //子选项点击事件
        mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions index straight into mListData, matching the adapter's
                // getChild. Returning true marks the click as handled.
                selectedCity(mListData.get(groupPosition).getCities().get(childPosition));

                return true;
            }
        });

        //父选项点击事件
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // A municipality is a group that stands for a city. Tapping it selects the
                // province itself, converted with toCity, instead of expanding it.
                if (mListData.get(groupPosition).isMunicipality()) {//直辖市
                    selectedCity(mListData.get(groupPosition).toCity());
                    return true;//返回true屏蔽点击事件
                }
                // Returning false lets the list expand or collapse an ordinary province normally.
                return false;
            }
        });


        // The side bar gets one entry per element of mData.getProvinces(), using its alphabet. The
        // "" + prefix turns the value into a String. Letters repeat when several provinces share
        // one; for example, provinces lettered A, B, B produce ["A", "B", "B"].
        if (mData.getProvinces() != null && !mData.getProvinces().isEmpty()) {
            String[] sBar = new String[mData.getProvinces().size()];

            for (int ii = 0; ii < mData.getProvinces().size(); ii++) {
                sBar[ii] = "" + mData.getProvinces().get(ii).getAlphabet();
            }
            mWaveSideBar = (WaveSideBar) findViewById(R.id.side_bar);
            mWaveSideBar.setIndexItems(sBar);
            mWaveSideBar.setOnSelectIndexItemListener(new WaveSideBar.OnSelectIndexItemListener() {
                @Override
                public void onSelectIndexItem(String index) {
                    // The selected letter is matched against mListData, not getProvinces(), and
                    // the first group with that alphabet is selected. If nothing matches, the list
                    // does not move.
                    for (int ii = 0; ii < mListData.size(); ii++) {
                        if (StringUtils.equals(index, mListData.get(ii).getAlphabet())) {
                            // setSelectedGroup counts the header and the cities of opened provinces.
                            mExpandableListView.setSelectedGroup(ii);
                            break;
                        }
                    }
                }
            });
            mWaveSideBar.setVisibility(View.VISIBLE);
        }

        // The root layout is made visible only after the header, adapter and side bar are in
        // place.
        mRootRl.setVisibility(View.VISIBLE);


        // 显示进度条
        mRequestLocProgress.setVisibility(View.VISIBLE);
        // 发起权限请求, 在onRequestPermissionsResult 中相应后, 会请求定位
        checkNeedPermission();

        // Closes the loading view opened at the start of initView. The location request keeps
        // running and is shown by the header progress bar instead.
        dismissLoadingView();

    }

    /**
     * 通过城市名查找CityBean
     * @param cityName
     * @return
     */
    private CityBean getCityBean(String cityName){
        // The search goes province by province. Inside each province it checks the cities first,
        // then the province name, and the first match wins. For example, "重庆" finds a city named
        // "重庆" if one exists; otherwise it finds the province and returns it converted with
        // toCity. A blank name, or data that is null or empty, returns null.
        if (StringUtils.isNotBlank(cityName) && mListData != null && !mListData.isEmpty()) {
            for (FollowsCitiesBean.ProvinceBean provinceBean : mListData) {
                if (provinceBean.getCities() != null && !provinceBean.getCities().isEmpty()) {
                    for (CityBean cityBean : provinceBean.getCities()) {
                        if (StringUtils.equals(cityBean.getName(), cityName)) {
                            return cityBean;
                        }
                    }
                }
                // 城市中未找到时按省名(直辖市)匹配
                if (StringUtils.equals(provinceBean.getName(), cityName)) {
                    return provinceBean.toCity();
                }
            }

            return null;
        } else {
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtils handles the outcome and reports back through mPermissionGrant, which
        // continues the request chain.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }


    /**
     * 适配器
     */
    private class SelectCityAdapter extends BaseExpandableListAdapter {

        /**
         * Holders keep each row's child views in the convertView tag, so recycled rows skip
         * findViewById.
         */
        private class GroupHolder {
            public TextView indexWordTv;
            public TextView provinceNameTv;
            public View dividerView;
        }

        private class ChildHolder {
            public TextView cityNameTv;
            public Space dividerSpace;
        }

        /**
         * 返回子项的数据
         * @param groupPosition
         * @param childPosition
         * @return
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mListData != null && !mListData.isEmpty()
                    &&  mListData.get(groupPosition).getCities() != null
                    && !mListData.get(groupPosition).getCities().isEmpty()
                    ? mListData.get(groupPosition).getCities().get(childPosition) : null;
        }

        /**
         * 返回子项的ID
         * @param groupPosition
         * @param childPosition
         * @return
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The ID is the position within the group. Together with hasStableIds returning true,
            // this treats positions as the rows' identities.
            return childPosition;
        }

        /**
         * child数量
         * @param groupPosition
         * @return
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose city list is null or empty reports zero children, so it expands to
            // nothing.
            return mListData != null && !mListData.isEmpty()
                    && mListData.get(groupPosition).getCities() != null
                    && !mListData.get(groupPosition).getCities().isEmpty()
                    ? mListData.get(groupPosition).getCities().size() : 0;
        }

        /**
         * 根据组位置取item
         * @param groupPosition
         * @return
         */
        @Override
        public Object getGroup(int groupPosition) {
            return mListData != null && !mListData.isEmpty() ? mListData.get(groupPosition) : null;
        }

        /**
         * 一级目录数量
         * @return
         */
        @Override
        public int getGroupCount() {
            return mListData != null && !mListData.isEmpty() ? mListData.size() : 0;
        }

        /**
         * 组ID
         * @param groupPosition
         * @return
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectCityActivity.this).inflate(R.layout.activity_select_city_list_child_item_layout, null);
                childHolder = new ChildHolder();
                childHolder.cityNameTv = (TextView) convertView.findViewById(R.id.city_name_tv);

                childHolder.dividerSpace = (Space) convertView.findViewById(R.id.divider_space);

                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }

            childHolder.cityNameTv.setText(mListData.get(groupPosition).getCities().get(childPosition).getName());

            // The spacer appears only under the last city of each group. Both branches set it
            // because convertViews are recycled between positions.
            if(isLastChild){
                childHolder.dividerSpace.setVisibility(View.VISIBLE);
            } else {
                childHolder.dividerSpace.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectCityActivity.this).inflate(R.layout.activity_select_city_list_group_item_layout, null);
                groupHolder = new GroupHolder();
                groupHolder.indexWordTv = (TextView) convertView.findViewById(R.id.index_word_tv);
                groupHolder.provinceNameTv = (TextView) convertView.findViewById(R.id.provinces_name_tv);
                groupHolder.dividerView = convertView.findViewById(R.id.divider_view);

                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            groupHolder.indexWordTv.setText(mListData.get(groupPosition).getAlphabet());
            groupHolder.provinceNameTv.setText(mListData.get(groupPosition).getName());
            // The letter heading appears only on the first province of each run that shares an
            // alphabet; the following provinces show a divider instead. For example, if groups 3
            // and 4 are both "H", group 4 hides its letter and shows the divider. Both views are
            // set in each branch because rows are recycled.
            if (groupPosition >= 1 && StringUtils.equals(mListData.get(groupPosition).getAlphabet(), mListData.get(groupPosition - 1).getAlphabet())) {
                groupHolder.indexWordTv.setVisibility(View.GONE);
                groupHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                groupHolder.indexWordTv.setVisibility(View.VISIBLE);
                groupHolder.dividerView.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Reported as stable even though the IDs come from positions in getGroupId and
            // getChildId.
            return true;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Cities under a municipality group cannot be selected. Municipalities are chosen from
            // the group row itself in onGroupClick.
            return !mListData.get(groupPosition).isMunicipality();
        }
    }


    /**
     * 申请定位权限
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // Each grant sets only the flag for its own request code.
            if (PermissionUtils.CODE_ACCESS_COARSE_LOCATION == requestCode) {
                mPermissionCoarseLocation = true;
            }

            if (PermissionUtils.CODE_ACCESS_FINE_LOCATION == requestCode) {
                mPermissionFineLocation = true;
            }

            // Location starts only once both permissions are granted. Otherwise
            // checkNeedPermission asks for the one that is still missing, so coarse and fine
            // location are requested one after the other.
            if (mPermissionCoarseLocation && mPermissionFineLocation) {
                setLocationCity();
            } else {
                checkNeedPermission();
            }
        }

        @Override
        public void onUserRefUsed() {
            // On refusal only the spinner is hidden. Location never starts, and mCurrentCity stays
            // null.
            mRequestLocProgress.setVisibility(View.GONE);
        }
    };

    /**
     * 设置ActionBar
     */
    private void setActionbar(String actionbarTitle) {
        View statusBarView = findViewById(R.id.statusBarView);
        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        // The status bar spacer is sized to the real status bar height so the custom action bar
        // sits below it.
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);


        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A blank title shows as empty text rather than keeping the layout's default.
        if (StringUtils.isNotBlank(actionbarTitle)) {
            ((TextView) findViewById(R.id.titleView)).setText(actionbarTitle);
        } else {
            ((TextView) findViewById(R.id.titleView)).setText("");
        }
    }

    /**
     * 检查权限
     */
    private void checkNeedPermission() {
        // 定位权限
        if (!mPermissionCoarseLocation) {
            // Coarse location is requested first. The return keeps only one request open at a
            // time; fine location is asked for later, when the coarse grant calls
            // checkNeedPermission again.
            PermissionUtils.requestPermission(this, PermissionUtils.CODE_ACCESS_COARSE_LOCATION, mPermissionGrant);
            return;
        }

        if (!mPermissionFineLocation) {
            PermissionUtils.requestPermission(this, PermissionUtils.CODE_ACCESS_FINE_LOCATION, mPermissionGrant);
            return;
        }
    }

    /**
     * 请求定位
     */
    private void setLocationCity() {
        // The listener is set before startLocation below, so the first fix is not missed.
        PartnerManager.getInstance().getLocationClient(this).setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The spinner is hidden for every callback, whether the fix succeeded or not.
                mRequestLocProgress.setVisibility(View.GONE);
                if (aMapLocation != null) {
                    // An error code of 0 is treated as a successful fix. Any other code leaves the
                    // header unchanged.
                    if (aMapLocation.getErrorCode() == 0) {

                        CityBean cityBean = new CityBean();
                        //定位成功回调信息，设置相关消息
                        cityBean.setName(StrUtils.reCityName(aMapLocation.getCity()));

                        // The city name from the fix, normalised by StrUtils.reCityName, is looked
                        // up in mListData. Only cities found there become the current city, and
                        // the list's own bean replaces the temporary one.
                        cityBean = getCityBean(cityBean.getName());

                        if (cityBean != null) {
                            //定位的城市
                            mCurrentCity = cityBean.getName();
                            mCurrentCityTv.setText(mCurrentCity);
                            //保存到BaseApplicaiton
                            ((AppApplication) getApplication()).setCurrentCity(cityBean);
                            ((AppApplication) getApplication()).setCurrentLongitude(aMapLocation.getLongitude());
                            ((AppApplication) getApplication()).setCurrentlatitude(aMapLocation.getLatitude());
                        }
                    }
                }
                // The client is released after the first callback, so each call to setLocationCity
                // yields at most one fix.
                PartnerManager.getInstance().onDestroyAMapLocationClient();
            }
        });

        // Uses the same client instance from PartnerManager that the listener was set on.
        PartnerManager.getInstance().getLocationClient(this).startLocation();
    }
}
