/*
 * Offers a button to pick a car series, registers the picked series with the server as a followed
 * model, and links to two agreement pages. The find-car button starts SelectFollowsSeriesActivity
 * for a result; onActivityResult passes the chosen series to addBrowseModelFun, which posts it
 * with the current city and reports the outcome through local broadcasts. A progress dialog covers
 * the request. onDestroyView cancels requests under this fragment's tag and drops the dialog.
 */
package cn.alvavo.quoteguy.follows;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.AddBrowseModelBean;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.FollowsSeriesBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.common.WebViewActivity;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.CustomProgressDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public final class FollowsDefaultItemFragment extends Fragment {
	private static final String KEY_CONTENT = "FollowsDefaultItemFragment";
	/**
	 * Matched in onActivityResult to recognise a return from the series picker.
	 */
	private static final int START_SELECT_FOLLOW_SERIES_REQUEST_CODE = 1001;

	private String sVolleyTag = "";
	private CustomProgressDialog mProgressDialog;

	public FollowsDefaultItemFragment() {
	}

	public static FollowsDefaultItemFragment newInstance() {
		FollowsDefaultItemFragment fragment = new FollowsDefaultItemFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The tag is rebuilt for each new view, so onDestroyView cancels only the requests made
		// from this view.
		sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_follows_list_default_item_layout, container, false);

		view.findViewById(R.id.find_car_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(FollowsDefaultItemFragment.this.getContext(), SelectFollowsSeriesActivity.class);
				startActivityForResult(it, START_SELECT_FOLLOW_SERIES_REQUEST_CODE);
				PartnerManager.getInstance().umengEvent(getActivity(), "HOME-FINDCAR");
			}
		});

		view.findViewById(R.id.agreement_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(FollowsDefaultItemFragment.this.getContext(), WebViewActivity.class);
				it.putExtra("url", ApiEndpoints.AGREEMENT_URL);
				it.putExtra("title", "用户服务协议");
				startActivity(it);
			}
		});

		view.findViewById(R.id.agreement_new_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(FollowsDefaultItemFragment.this.getContext(), WebViewActivity.class);
				it.putExtra("url", ApiEndpoints.AGREEMENT_NEW_URL);
				it.putExtra("title", "个人信息保护协议");
				startActivity(it);
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled here. A cancelled picker goes to the superclass, while an OK
		// result with an unknown request code is ignored.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

				case START_SELECT_FOLLOW_SERIES_REQUEST_CODE:
					// The picker returns the chosen series under the series_data extra.
					FollowsSeriesBean.SeriesBean seriesBean = (FollowsSeriesBean.SeriesBean) data.getSerializableExtra("series_data");
					addBrowseModelFun(seriesBean);
					break;

			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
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
	public void onDestroyView() {
		// Pending requests are cancelled first, so their listeners, which use the dialog and send
		// broadcasts, don't run after the view is gone.
		VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
		super.onDestroyView();
		dismissProgressDialog();
	}

	private void addBrowseModelFun(FollowsSeriesBean.SeriesBean bean) {
		showProgressDialog();
		HashMap<String, String> params = new HashMap<>();
		// series_id is always sent. City id and name are each added only when a current city
		// exists and that value is non-blank, so the server may get either, both or neither.
		params.put("series_id", bean.getId());
		CityBean city = ((AppApplication) getContext().getApplicationContext()).getCurrentCity();
		if (city != null) {
			if (StringUtils.isNotBlank(city.getId())) {
				params.put("city_id", city.getId());
			}
			if (StringUtils.isNotBlank(city.getName())) {
				params.put("city_name", city.getName());
			}
		}
		GsonRequest<AddBrowseModelBean> gsonRequest = new GsonRequest<>(
				getActivity(),
				Request.Method.POST,
				ApiEndpoints.ADD_BROWSE_MODEL,
				AddBrowseModelBean.class,
				new Response.Listener<AddBrowseModelBean>() {
					@Override
					public void onResponse(AddBrowseModelBean response) {

						// For a non-dealer result, a recommend-cities broadcast carries the new
						// follow's city, model and follow ids; the follows-changed broadcast with
						// the follow id is sent for every successful response.
						if (!response.getData().isDealer()) {
							Intent it = new Intent("app_broadcast_follows_get_recommend_cities");
							it.putExtra("follow-city-id", response.getData().getCityId());
							it.putExtra("follow-model-id", response.getData().getModelId());
							it.putExtra("follow-id", response.getData().getFollowId());
							AppLocalBroadcastManager.getInstance().sendBroadcast(it);
						}

						AppLocalBroadcastManager.getInstance().sendBroadcast("app_broadcast_follows_changed", "follow-id", response.getData().getFollowId());
						// The dialog is closed in both the success and the error listener, so it
						// stays up until the request has been answered.
						dismissProgressDialog();
					}
				},
				new GsonErrorListener(getActivity()) {
					@Override
					public void onGsonErrorRespinse(VolleyError error) {
						dismissProgressDialog();
					}
				},
				params);

		// Queued under sVolleyTag so onDestroyView can cancel it.
		VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
	}

	private void showProgressDialog() {
		// The dialog is created lazily; dismissProgressDialog nulls the field, so each show after
		// a dismiss builds a new dialog.
		if (mProgressDialog == null) {
			mProgressDialog = new CustomProgressDialog(getContext());
			mProgressDialog.setTouchAble(false);
		}
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			// isShowing guards against dismissing a dialog that is already closed, and the field
			// is cleared either way.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

}
