/*
 * Shows the user's followed items as pages in a DirectionalViewPager. There is one page per list
 * entry plus a final default page, and the list is loaded by POST to GET_FOLLOW_LIST. The list is
 * reloaded on first display, on pull-to-refresh and on the local "follows changed" broadcast. The
 * "recommend cities" broadcast instead starts a dealer lookup, which ends in a city-recommendation
 * dialog, the dealer list screen or a toast. The adapter and the share action both read mListData.
 * isConnectingFlag and the Volley tags let a new list load cancel the one in flight.
 * onActivityCreated registers the receiver and queues the first load, and onDestroyView undoes
 * both and cancels outstanding requests.
 */
package cn.alvavo.quoteguy.follows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.FollowsListBean;
import cn.alvavo.quoteguy.beans.GetModelDealerBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.dialog.FollowsRecommendCitiesDialog;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.NumberUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.MySwipeRefreshLayout;
import cn.alvavo.quoteguy.widget.directionalviewpager.DirectionalViewPager;
import cn.alvavo.quoteguy.widget.share.ShareDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 关注
 */

public class FollowsFragment extends Fragment {

    /**
     * Handler message that makes the fragment load the follow list and jump to the first page.
     */
    private static final int HANDLER_MESSAGE_GET_DATA = 1000;

    /**
     * Int extra on the follows-changed broadcast naming the page to show after reloading. It is
     * checked before the follow-id extra, so it wins when both are present.
     */
    public static final String INTENT_APP_BROADCAST_FOLLOWS_CHANGED_INDEX = "follows-index";

    /**
     * String extra naming the follow whose page is shown after reloading. The recommend-cities
     * broadcast also reads it as the follow id passed on to the server.
     */
    public static final String INTENT_APP_BROADCAST_FOLLOWS_CHANGED_FOLLOW_ID = "follow-id";

    /**
     * City id for the dealer lookup started by the recommend-cities broadcast.
     */
    public static final String INTENT_APP_BROADCAST_FOLLOWS_CITY_ID = "follow-city-id";

    /**
     * Model id for the dealer lookup started by the recommend-cities broadcast.
     */
    public static final String INTENT_APP_BROADCAST_FOLLOWS_MODEL_ID = "follow-model-id";

    /**
     * Serializable FollowDataBean whose fields fill the extras for DealersInfoListActivity when a
     * dealer is found.
     */
    public static final String INTENT_APP_BROADCAST_FOLLOWS_ITEM_DATA = "follow-item-data";

    private FollowsFragmentAdapter mAdapter;

    /**
     * Set in onActivityCreated. List loads use this tag plus "getDataFromServer", so they can be
     * cancelled apart from the dealer and city requests, which use the bare tag.
     */
    private String sVolleyTag = "";

    private View mView;
    private DirectionalViewPager mDirectionalViewPager;
    /**
     * Follow entries backing the pager and the share text. Each successful list response replaces
     * the whole list, and it stays null until the first one arrives.
     */
    private ArrayList<FollowsListBean.FollowDataBean> mListData;
    private FollowsListBean.FollowsListDataBean mData;

    /**
     * A single receiver instance handles both broadcast actions and is unregistered in
     * onDestroyView.
     */
    private FollowsChangedBroadcastReceiver mFollowsChangedBroadcastReceiver = new FollowsChangedBroadcastReceiver();

    private Handler mHandler = null;

    private MySwipeRefreshLayout mPullToRefreshLayout = null;

    /**
     * True while a list request is in flight. A new list load cancels that request rather than
     * waiting, and the flag is cleared on both success and error.
     */
    private boolean isConnectingFlag = false;

    /**
     * Full-screen progress overlay toggled by showProgressDialog and dismissProgressDialog. It is
     * null until initView runs, so both methods check for null.
     */
    private View mProgressRl = null;

    public static FollowsFragment newInstance() {
        FollowsFragment fragment = new FollowsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_follows_layout, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The time suffix keeps this instance's tag apart from other instances created at a
        // different time, so cancelling by tag only hits this fragment's requests.
        sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();

        // initView must run before the first load, because the load callbacks use mAdapter,
        // mDirectionalViewPager and mPullToRefreshLayout without null checks.
        initView();
        AppLocalBroadcastManager.getInstance().registerReceiver(mFollowsChangedBroadcastReceiver, "app_broadcast_follows_changed");
        AppLocalBroadcastManager.getInstance().registerReceiver(mFollowsChangedBroadcastReceiver, "app_broadcast_follows_get_recommend_cities");

        // The handler is created on the UI thread, so the queued load runs there after
        // onActivityCreated has returned.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_GET_DATA:
                        getDataFromServer(0);
                        break;
                    default:
                        break;
                }
            }
        };

        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
    }

    @Override
    public void onDestroyView() {
        // Teardown hides the overlay and detaches the share listener so HomeActivity stops calling
        // into this view. It then cancels both request tags and stops broadcasts and queued
        // messages from reaching the destroyed view.
        dismissProgressDialog();
        ((HomeActivity) getActivity()).setOnShareClickListener(null);
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
        VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag + "getDataFromServer");
        AppLocalBroadcastManager.getInstance().unregisterReceiver(mFollowsChangedBroadcastReceiver);
        if (mHandler != null) {
            // Drops a still-queued HANDLER_MESSAGE_GET_DATA, so no load starts after the view is
            // gone.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        PartnerManager.getInstance().umengOnPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        PartnerManager.getInstance().umengOnPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        mDirectionalViewPager = (DirectionalViewPager) mView.findViewById(R.id.directional_vp);
        // Pages are nested fragments, so they are managed by the child fragment manager rather
        // than the activity's.
        mAdapter = new FollowsFragmentAdapter(getChildFragmentManager());
        mDirectionalViewPager.setAdapter(mAdapter);

        mPullToRefreshLayout = (MySwipeRefreshLayout) mView.findViewById(R.id.swipeRefreshLayout);
        mPullToRefreshLayout.setColorSchemeResources(R.color.yellow_color_main3);
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual refresh always returns to the first page.
                getDataFromServer(0);
            }
        });

        mPullToRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, @Nullable View child) {
                // Pull-to-refresh is allowed only on the first page. On any other page this
                // reports that the child can scroll up, so the gesture goes to the pager, and a
                // null pager also blocks refresh.
                return mDirectionalViewPager == null || mDirectionalViewPager.getCurItem() != 0;
            }
        });

        ((HomeActivity) getActivity()).setOnShareClickListener(new HomeActivity.OnShareClickListener() {
            @Override
            public void onClick() {
                // Shares whichever page is currently shown.
                shareFun();
            }
        });

        mProgressRl = mView.findViewById(R.id.progress_rl);
    }

    /**
     * Reloads the whole list. An index of -1 keeps the current page, and 0 or more jumps to that
     * page after the new data is applied. The request is sent with no parameters.
     */
    private void getDataFromServer(final int index) {
        if (isConnectingFlag) {
            // Cancelling the earlier list request makes only the newest response update the pager.
            VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag + "getDataFromServer");
        }
        isConnectingFlag = true;
        // The swipe spinner is stopped at once because the progress overlay takes over as the
        // loading indicator.
        if (mPullToRefreshLayout != null) {
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        }
        showProgressDialog();
        Map<String, String> params = new HashMap<>();

        GsonRequest<FollowsListBean> gsonRequest = new GsonRequest<FollowsListBean>(
                getActivity(),
                Request.Method.POST,
                ApiEndpoints.GET_FOLLOW_LIST,
                FollowsListBean.class,
                new Response.Listener<FollowsListBean>() {
                    @Override
                    public void onResponse(FollowsListBean response) {
                        // The response's data object is used directly, so a response without data
                        // would fail on the next line.
                        mData = response.getData();
                        mListData = mData.getModelList();
                        // Together with POSITION_NONE in the adapter, this rebuilds every page
                        // from the new list.
                        mAdapter.notifyDataSetChanged();
                        // For example, a broadcast carrying index 2 shows the third page, while -1
                        // leaves the pager where it was.
                        if (index > -1) {
                            mDirectionalViewPager.setCurrentItem(index);
                        }
                        if (mPullToRefreshLayout.isRefreshing()) {
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                        isConnectingFlag = false;
                        dismissProgressDialog();
                    }
                },
                new GsonErrorListener(getActivity()) {
                    @Override
                    public void onGsonErrorRespinse(VolleyError error) {
                        if (mPullToRefreshLayout.isRefreshing()) {
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                        isConnectingFlag = false;
                        dismissProgressDialog();
                    }
                },
                params
        );
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag + "getDataFromServer");
    }

    /**
     * Same list reload as the int overload, except the page to show is found by matching a follow
     * id in the new list.
     */
    private void getDataFromServer(final String followId) {
        if (isConnectingFlag) {
            VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag + "getDataFromServer");
        }
        showProgressDialog();
        isConnectingFlag = true;

        if (mPullToRefreshLayout != null) {
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        }
        Map<String, String> params = new HashMap<>();

        GsonRequest<FollowsListBean> gsonRequest = new GsonRequest<FollowsListBean>(
                getActivity(),
                Request.Method.POST,
                ApiEndpoints.GET_FOLLOW_LIST,
                FollowsListBean.class,
                new Response.Listener<FollowsListBean>() {
                    @Override
                    public void onResponse(FollowsListBean response) {
                        mData = response.getData();
                        mListData = mData.getModelList();
                        mAdapter.notifyDataSetChanged();
                        // A blank follow id leaves the pager on its current page.
                        if (StringUtils.isNotBlank(followId)) {
                            // The loop keeps the last match, and if nothing matches the index
                            // stays 0. With ids [a, b, c], "b" gives page 1 and "z" gives page 0.
                            int index = 0;
                            for (int i = 0; i < mListData.size(); i++) {
                                if (StringUtils.equals(followId, mListData.get(i).getId())) {
                                    index = i;
                                }
                            }
                            mDirectionalViewPager.setCurrentItem(index);
                        }
                        if (mPullToRefreshLayout.isRefreshing()) {
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                        isConnectingFlag = false;
                        dismissProgressDialog();
                    }
                },
                new GsonErrorListener(getActivity()) {
                    @Override
                    public void onGsonErrorRespinse(VolleyError error) {
                        if (mPullToRefreshLayout.isRefreshing()) {
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                        isConnectingFlag = false;
                        dismissProgressDialog();
                    }
                },
                params
        );
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag + "getDataFromServer");
    }

    private class FollowsChangedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions come to this one receiver, so the action is checked before any extras
            // are read.
            if (intent.getAction().equals("app_broadcast_follows_changed")) {
                // The index extra takes precedence; the follow-id extra is read only when no index
                // is present.
                if (intent.hasExtra(INTENT_APP_BROADCAST_FOLLOWS_CHANGED_INDEX)) {
                    getDataFromServer(intent.getIntExtra(INTENT_APP_BROADCAST_FOLLOWS_CHANGED_INDEX, -1));
                } else if (intent.hasExtra(INTENT_APP_BROADCAST_FOLLOWS_CHANGED_FOLLOW_ID)) {
                    getDataFromServer(intent.getStringExtra(INTENT_APP_BROADCAST_FOLLOWS_CHANGED_FOLLOW_ID));
                } else {
                    // A change with neither extra reloads the list and stays on the current page.
                    getDataFromServer(-1);
                }
            }
            if (intent.getAction().equals("app_broadcast_follows_get_recommend_cities")) {
                String cityId = intent.getStringExtra(INTENT_APP_BROADCAST_FOLLOWS_CITY_ID);
                String modelId = intent.getStringExtra(INTENT_APP_BROADCAST_FOLLOWS_MODEL_ID);
                String followId = intent.getStringExtra(INTENT_APP_BROADCAST_FOLLOWS_CHANGED_FOLLOW_ID);
                FollowsListBean.FollowDataBean data = (FollowsListBean.FollowDataBean) intent.getSerializableExtra(INTENT_APP_BROADCAST_FOLLOWS_ITEM_DATA);
                // The lookup runs only when the city, model and follow ids are all non-blank;
                // otherwise the broadcast is ignored. The item data may still be null.
                if (StringUtils.isNotBlank(cityId) && StringUtils.isNotBlank(modelId) && StringUtils.isNotBlank(followId)) {
                    getModelDealer(cityId, modelId, followId, data);
                }
            }
        }
    }

    /**
     * Builds share content from the current page. A generic title and path are used when nothing
     * is loaded or the default last page is shown; otherwise the content comes from that page's
     * list entry.
     */
    private void shareFun() {
        PartnerManager.getInstance().umengEvent(getActivity(), "SHARE-HOME-PRESS");
        ShareDialog shareDialog = new ShareDialog(getActivity());
        if (mDirectionalViewPager == null || mAdapter == null || mListData == null || mListData.isEmpty()) {
            shareDialog.setShareContent("", "", "", "获取汽车最新价格的正确方式 >>");
            shareDialog.setWxMiniProgramPath("/pages/index/index?sharetype=401");
        } else {
            // The last page has no list entry. With 3 items the count is 4, and page 3 gets the
            // generic content.
            if (mDirectionalViewPager.getCurItem() == mAdapter.getCount() - 1) {
                shareDialog.setShareContent("", "", "", "获取汽车最新价格的正确方式 >>");
                shareDialog.setWxMiniProgramPath("/pages/index/index?sharetype=401");
            } else {
                FollowsListBean.FollowDataBean bean = mListData.get(mDirectionalViewPager.getCurItem());
                // If NumberUtils.doubleCompare(lowestPrice, dayPrice) is negative, the title reads
                // "series name + price dropped, tap to see"; otherwise it reads "series name +
                // latest price trend".
                shareDialog.setShareContent("", bean.getImgUrl(), "",
                        NumberUtils.doubleCompare(bean.getLowestPrice(), bean.getDayPrice()) < 0 ?
                                bean.getSeriesName() + "降价了，点击查看！" : bean.getSeriesName() + "最新价格走势");
                // The mini-program path carries the item's share type, city id and model id as
                // query parameters.
                shareDialog.setWxMiniProgramPath("/pages/index/index?sharetype=" + bean.getShareType() + "&city_id=" + bean.getCityId() + "&share_id=" + bean.getModelId());
            }
        }
        shareDialog.show();
    }

    private void showProgressDialog() {
        if (mProgressRl != null) {
            mProgressRl.setVisibility(View.VISIBLE);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressRl != null) {
            mProgressRl.setVisibility(View.GONE);
        }
    }

    /**
     * Pager adapter whose pages mirror mListData plus one trailing default page.
     */
    private class FollowsFragmentAdapter extends FragmentStatePagerAdapter {
        public FollowsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to size-1 map to list entries, and the final position is always
            // FollowsDefaultItemFragment.
            if (position < getCount() - 1) {
                return FollowsItemFragment.newInstance(mListData.get(position));
            } else {
                return FollowsDefaultItemFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // A null or empty list still yields one page, the default one.
            return mListData == null || mListData.isEmpty() ? 1 : mListData.size() + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager discard and recreate every page on
            // notifyDataSetChanged. Without it, pages at unchanged positions would keep showing
            // the old data.
            return POSITION_NONE;
        }
    }

    /**
     * Asks the server for a dealer for this model in this city, sending the app's current latitude
     * and longitude along.
     */
    private void getModelDealer(final String cityId, String ModelId, final String followId, final FollowsListBean.FollowDataBean data) {
        showProgressDialog();
        HashMap<String, String> params = new HashMap<>();

        params.put("city_id", cityId);
        params.put("model_id", ModelId);
        // Coordinates are sent as strings built by concatenating the numeric values.
        params.put("lat", "" + ((AppApplication) getContext().getApplicationContext()).getCurrentlatitude());
        params.put("lon", "" + ((AppApplication) getContext().getApplicationContext()).getCurrentLongitude());

        GsonRequest<GetModelDealerBean> gsonRequest = new GsonRequest<GetModelDealerBean>(
                getActivity(),
                Request.Method.POST,
                ApiEndpoints.GET_MODEL_DEALER,
                GetModelDealerBean.class,
                new Response.Listener<GetModelDealerBean>() {
                    @Override
                    public void onResponse(GetModelDealerBean response) {
                        // Three outcomes. A non-empty recommendation list opens the city dialog.
                        // Otherwise, a non-blank dealer name opens DealersInfoListActivity, but
                        // only when item data was supplied. In every other case a toast says no
                        // dealer is open in this area yet.
                        if (response.getData() != null && response.getData().getRecommends() != null && !response.getData().getRecommends().isEmpty()) {
                            showFollowsRecommendCitiesDialog(response.getData().getRecommends(), followId, response.getData().getContent());
                        } else if (response.getData() != null && StringUtils.isNotBlank(response.getData().getName())) {
                            if (data != null) {
                                Intent it = new Intent(getContext(), DealersInfoListActivity.class);
                                it.putExtra("model_id", data.getModelId());
                                it.putExtra("city_info", data.getCityInfo());
                                it.putExtra("series_name", data.getSeriesName());
                                it.putExtra("model_name", data.getModelName());
                                startActivity(it);
                            }
                        } else {
                            AppUtils.showToast(getContext(), "该地区暂未开通经销商");
                        }
                        // The overlay is hidden on every branch, including the one that silently
                        // does nothing because the item data is null.
                        dismissProgressDialog();
                    }
                },
                new GsonErrorListener(getActivity()) {
                    @Override
                    public void onGsonErrorRespinse(VolleyError error) {
                        dismissProgressDialog();
                    }
                },
                params
        );
        // Uses the bare tag, so a new list load does not cancel this request, but onDestroyView
        // does.
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }

    /**
     * Turns the server's recommendations into CityBeans carrying only name and id, then shows them
     * in a dialog. Analytics events are logged when it loads, on confirm and on cancel.
     */
    private void showFollowsRecommendCitiesDialog(ArrayList<GetModelDealerBean.RecommendData> data, final String followId, String content) {
        PartnerManager.getInstance().umengEvent(getActivity(), "NODEALER-LOAD");

        ArrayList<CityBean> cities = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            CityBean cityBean = new CityBean();
            cityBean.setName(data.get(i).getName());
            cityBean.setId(data.get(i).getId());
            cities.add(cityBean);
        }

        FollowsRecommendCitiesDialog frcDialog = new FollowsRecommendCitiesDialog(getContext(), cities, content, new FollowsRecommendCitiesDialog.OnConfirmClickListener() {
            @Override
            public void onConfirmClickListener(ArrayList<CityBean> cities) {
                // Only confirming sends a request; cancelling just logs the event.
                addBrowseRecommendCities(cities, followId);
                PartnerManager.getInstance().umengEvent(getActivity(), "NODEALER-OK");
            }
        }, new FollowsRecommendCitiesDialog.OnCancelClickListener() {
            @Override
            public void onCancelClickListener() {
                PartnerManager.getInstance().umengEvent(getActivity(), "NODEALER-CANCEL");
            }
        });

        frcDialog.show();
    }

    /**
     * Sends the chosen city ids as one comma-separated string, for example ids 10 and 20 become
     * "10,20".
     */
    private void addBrowseRecommendCities(ArrayList<CityBean> cities, String followId) {
        showProgressDialog();
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < cities.size(); i++) {
            list.add(cities.get(i).getId());
        }
        String ids = StringUtils.join(list.toArray(), ",");

        HashMap<String, String> params = new HashMap<>();
        params.put("follow_id", followId);
        params.put("city_ids", ids);

        GsonRequest<BaseJsonBean> gsonRequest = new GsonRequest<BaseJsonBean>(
                getActivity(),
                Request.Method.POST,
                ApiEndpoints.ADD_BROWSE_RECOMMEND_CITIES,
                BaseJsonBean.class,
                new Response.Listener<BaseJsonBean>() {
                    @Override
                    public void onResponse(BaseJsonBean response) {
                        // The response body is not inspected. Any success broadcasts
                        // follows-changed with index 0, which this fragment's own receiver turns
                        // into a full reload on the first page.
                        AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed", INTENT_APP_BROADCAST_FOLLOWS_CHANGED_INDEX, 0);

                        dismissProgressDialog();
                    }
                },
                new GsonErrorListener(getActivity()) {
                    @Override
                    public void onGsonErrorRespinse(VolleyError error) {
                        // On failure only the overlay is hidden, and the list is not reloaded.
                        dismissProgressDialog();
                    }
                },
                params
        );
        VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }
}
