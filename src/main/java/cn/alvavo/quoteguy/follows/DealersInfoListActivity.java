/*
 * Shows the dealers for one car model and lets the user call, navigate to or ask a price from each
 * one. onCreate reads the model, city and coordinates from the Intent, starts the location
 * permission chain and posts HANDLER_MESSAGE_GET_DATA. getDataFromServer then fetches the list,
 * stores it in mListData and posts HANDLER_MESSAGE_INIT_VIEW so initView binds DealersListAdapter
 * or shows the empty view. Once coarse and then fine location are granted, setLocationCity takes
 * one fix, stores the city and coordinates on the application object and posts another fetch. Rows
 * and the map option open DealersMapViewActivity, QuotePriceInputActivity, the dialer or a geo
 * intent.
 */
package cn.alvavo.quoteguy.follows;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.DealerInfoBean;
import cn.alvavo.quoteguy.beans.DealersInfoListBean;
import cn.alvavo.quoteguy.beans.GetCityBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.NumberUtils;
import cn.alvavo.quoteguy.utils.PermissionUtils;
import cn.alvavo.quoteguy.utils.PhoneUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.StrUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class DealersInfoListActivity extends BaseFragmentActivity
{
	private static final String LOGTAG = "DealersInfoListActivity:";

	public final static String INTENT_KEY_SERIES_NAME = "series_name";
	public final static String INTENT_KEY_MODEL_NAME = "model_name";
	public final static String INTENT_KEY_MODEL_ID = "model_id";
	public final static String INTENT_KEY_CITY_INFO = "city_info";
	public final static String INTENT_KEY_LAT = "lat";
	public final static String INTENT_KEY_LON = "lon";

	/**
	 * Message codes for mHandler, which was created in onCreate on the main thread, so fetching
	 * and view building both run on that thread's queue.
	 */
	private final static int HANDLER_MESSAGE_GET_DATA = 1000;
	private final static int HANDLER_MESSAGE_INIT_VIEW = 1001;

	/**
	 * Set in onCreate from the class name plus the current time, and every request here is queued
	 * under it so onDestroy can cancel them all with one call.
	 */
	private String sVolleyTag = "";
	private Handler mHandler = null;
	/**
	 * Kept only so that the next getDataFromServer call can cancel this request.
	 */
	private GsonRequest<DealersInfoListBean> mListRequest = null;

	private ListView mListView;
	private View mOptionMapView;
	private View mNoDataTV;
	private DealersListAdapter mAdapter;

	private String mSeriesName = "";
	private String mModelName = "";
	private String mModelId = "";
	private CityBean mCityInfo;
	private String mLat;
	private String mLon;
	/**
	 * Stays null until the first response arrives; the adapter, the row clicks and the map option
	 * all read it by position.
	 */
	private ArrayList<DealerInfoBean> mListData = null;

	/**
	 * Set only by mPermissionGrant, and location lookup starts only once both flags are true.
	 */
	private boolean mPermissionCoarseLocation = false;
	private boolean mPermissionFineLocation = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sVolleyTag = this.getClass().getName() + DateTimeUtils.getCurTimeLong();

		mSeriesName = getIntent().getStringExtra(INTENT_KEY_SERIES_NAME);
		mModelName = getIntent().getStringExtra(INTENT_KEY_MODEL_NAME);
		mModelId = getIntent().getStringExtra(INTENT_KEY_MODEL_ID);
		// getDataFromServer calls getId and getName on this without a null check, so callers must
		// pass city_info.
		mCityInfo = (CityBean) getIntent().getSerializableExtra(INTENT_KEY_CITY_INFO);
		mLat = getIntent().getStringExtra(INTENT_KEY_LAT);
		mLon = getIntent().getStringExtra(INTENT_KEY_LON);

		setContentView(R.layout.activity_dealers_info_list_layout);
		setActionbar("经销商");

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case HANDLER_MESSAGE_GET_DATA:
						getDataFromServer();
						break;
					case HANDLER_MESSAGE_INIT_VIEW:
						initView();
						break;
				}
			}
		};

		// The permission chain starts before the first fetch, and the fetch does not wait for it;
		// it sends whatever coordinates the application object holds at that moment.
		checkNeedPermission();

		mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
		PartnerManager.getInstance().umengEvent(this, "DEALERINFO-LOAD");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PartnerManager.getInstance().umengOnResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PartnerManager.getInstance().umengOnPause(this);
	}

	@Override
	protected void onDestroy()
	{
		// Requests are cancelled before the handler is cleared, so none of their listeners post to
		// mHandler after it is set to null below.
		VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
		super.onDestroy();
		if(null != mHandler)
		{
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		// Releases the shared location client in case a fix was still pending when the screen
		// closed.
		PartnerManager.getInstance().onDestroyAMapLocationClient();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the app's settings re-runs the permission chain, so a grant made there
		// is picked up.
		if (PermissionUtils.CODE_APP_SETTINGS == requestCode)
		{
			checkNeedPermission();
		}
	}

	@Override
	public void netWorkFailedRetry()
	{
		super.netWorkFailedRetry();
		// A retry re-posts the same fetch message, so it runs the full load again, loading view
		// included.
		mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
	}

	private void getDataFromServer()
	{
		// The loading view stays up until either the success or the error listener dismisses it.
		showLoadingView(true);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("model_id", mModelId);
		// The city id and name are sent only when non-blank, while model_id is always put, even if
		// the Intent lacked it.
		if(StringUtils.isNotBlank(mCityInfo.getId()))
		{
			params.put("city_id", mCityInfo.getId());
		}
		if(StringUtils.isNotBlank(mCityInfo.getName()))
		{
			params.put("city_name", mCityInfo.getName());
		}
		// The coordinates come from the application object rather than the Intent extras; "" + a
		// double gives text such as "31.2".
		params.put("lat", "" + ((AppApplication)getApplication()).getCurrentlatitude());
		params.put("lon", "" + ((AppApplication)getApplication()).getCurrentLongitude());

		GsonRequest<DealersInfoListBean> gsonRequest = new GsonRequest<DealersInfoListBean>(this,
				Request.Method.POST, ApiEndpoints.GET_MODEL_DEALER_LIST, DealersInfoListBean.class,
				new Response.Listener<DealersInfoListBean>()
				{
					@Override
					public void onResponse(DealersInfoListBean response)
					{
						// The data may be null or empty, and initView shows the no-data view in
						// either case.
						mListData = response.getData();

						mHandler.sendEmptyMessage(HANDLER_MESSAGE_INIT_VIEW);

						dismissLoadingView();
					}
				},
				new GsonErrorListener(this)
				{
					@Override
					public void onGsonErrorRespinse(VolleyError error)
					{
						dismissLoadingView();
						// Shows the failure view inside root_rl; its retry comes back through
						// netWorkFailedRetry.
						showNetWorkFailedView((ViewGroup)findViewById(R.id.root_rl));
					}
				}, params);
		// A reload cancels the load still in flight, so an older answer never replaces a newer one.
		if(null != mListRequest)
		{
			mListRequest.cancel();
		}
		mListRequest = gsonRequest;
		VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
	}

	private void initView()
	{
		// initView runs after every load, so it looks up the views again and reuses one adapter,
		// and setAdapter redraws the rows from the new mListData.
		showLoadingView(true);

		mListView = (ListView)findViewById(R.id.list_view);
		mNoDataTV = findViewById(R.id.no_data_tv);

		if(null != mListData && !mListData.isEmpty())
		{
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{

					PartnerManager.getInstance().umengEvent(DealersInfoListActivity.this, "DEALERINFO-PRESS-CELL");
					dealerInfoClick(position);
				}
			});
			if(null == mAdapter)
			{
				mAdapter = new DealersListAdapter();
			}
			mListView.setAdapter(mAdapter);

			// The map option gets its listener only when there is data, so with an empty list it
			// stays visible but does nothing.
			mOptionMapView = findViewById(R.id.option_mapView);
			mOptionMapView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					PartnerManager.getInstance().umengEvent(DealersInfoListActivity.this, "DEALERINFO-MAP");
					mapClick();
				}
			});

			mListView.setVisibility(View.VISIBLE);
			mNoDataTV.setVisibility(View.GONE);
		}
		else
		{
			mListView.setVisibility(View.GONE);
			mNoDataTV.setVisibility(View.VISIBLE);
		}

		dismissLoadingView();
	}

	private void dealerInfoClick(int position)
	{
		// A number concatenated with "" is never blank, so the deciding test is that at least one
		// coordinate is non-zero; for example, lat 0 and lon 121.4 opens the map, while 0,0 does
		// nothing.
		if(StringUtils.isNotBlank("" + mListData.get(position).getLon())
			&& StringUtils.isNotBlank("" + mListData.get(position).getLat())
			&& (0 != NumberUtils.doubleCompare(mListData.get(position).getLat(), 0)
					|| 0 != NumberUtils.doubleCompare(mListData.get(position).getLon(), 0)))
		{
			// The map screen takes a list under "dealers_data", so a single dealer is wrapped in a
			// one-element list.
			ArrayList<DealerInfoBean> bean = new ArrayList<DealerInfoBean>();
			bean.add(mListData.get(position));

			Intent it = new Intent(this, DealersMapViewActivity.class);
			it.putExtra("dealers_data", bean);
			startActivity(it);
		}
	}

	private void mapClick()
	{
		Intent it = new Intent(this, DealersMapViewActivity.class);
		// Passes the whole current list under the same key, so the map shows every dealer at once.
		it.putExtra("dealers_data", mListData);
		startActivity(it);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// PermissionUtils checks the results and calls back mPermissionGrant for the codes that
		// were granted.
		PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults,
				mPermissionGrant);
	}

	/**
	 * Asks for one permission at a time; for example, coarse granted leads to a request for fine,
	 * and fine granted then starts setLocationCity.
	 */
	private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant()
	{
		@Override
		public void onPermissionGranted(int requestCode)
		{
			if (PermissionUtils.CODE_ACCESS_COARSE_LOCATION == requestCode)
			{
				mPermissionCoarseLocation = true;
			}
			if (PermissionUtils.CODE_ACCESS_FINE_LOCATION == requestCode)
			{
				mPermissionFineLocation = true;
			}
			if(mPermissionCoarseLocation && mPermissionFineLocation)
			{
				setLocationCity();
			}
			else
			{
				checkNeedPermission();
			}
		}

		@Override
		public void onUserRefUsed()
		{
		}
	};

	/**
	 * Requests at most one permission per call, coarse before fine, and does nothing once both are
	 * held.
	 */
	private void checkNeedPermission()
	{
		if (!mPermissionCoarseLocation)
		{
			PermissionUtils.requestPermission(this, PermissionUtils.CODE_ACCESS_COARSE_LOCATION,
					mPermissionGrant);
		}
		else if (!mPermissionFineLocation)
		{
			PermissionUtils.requestPermission(this, PermissionUtils.CODE_ACCESS_FINE_LOCATION,
					mPermissionGrant);
		}
	}

	private void setLocationCity()
	{
		// The listener goes on the client shared through PartnerManager, and startLocation below
		// is called only after it is attached.
		PartnerManager.getInstance().getLocationClient(this).setLocationListener(
				new AMapLocationListener()
				{
					@Override
					public void onLocationChanged(AMapLocation aMapLocation)
					{
						// Only error code 0 counts as a fix; any other result posts no reload.
						if(null != aMapLocation && 0 == aMapLocation.getErrorCode())
						{
							CityBean city = new CityBean();
							city.setName(StrUtils.reCityName(aMapLocation.getCity()));
							// getCityId answers asynchronously and this activity's mCityInfo is
							// not changed, so the reload posted below sends the original city with
							// the new coordinates.
							getCityId(city);
							((AppApplication)getApplication()).setCurrentLongitude(aMapLocation.getLongitude());
							((AppApplication)getApplication()).setCurrentlatitude(aMapLocation.getLatitude());

							mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_DATA);
						}
						// The client is destroyed after the first callback, whether or not it
						// succeeded, so each full grant yields at most one fix.
						PartnerManager.getInstance().onDestroyAMapLocationClient();
					}
				}
		);
		PartnerManager.getInstance().getLocationClient(this).startLocation();
	}

	private void getCityId(final CityBean city)
	{
		// The city is stored on the application right away with only a name; when the response
		// arrives its id is filled in and it is stored again.
		if(null != city && StringUtils.isNotBlank(city.getName()))
		{
			((AppApplication)getApplication()).setCurrentCity(city);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("name", city.getName());

			GsonRequest<GetCityBean> gsonRequest = new GsonRequest<GetCityBean>(this,
					Request.Method.POST, ApiEndpoints.GET_CITY_ID,
					GetCityBean.class, new Response.Listener<GetCityBean>()
			{
				@Override
				public void onResponse(GetCityBean response)
				{
					city.setId(response.getData().getCityId());
					((AppApplication)getApplication()).setCurrentCity(city);
				}
			},
					new GsonErrorListener(null)
					{
						@Override
						public void onGsonErrorRespinse(VolleyError error)
						{
						}
					}, params);
			VolleyRequestQueueManager.getInstance().addRequest(this, gsonRequest, sVolleyTag);
		}
	}

	private class DealersListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Zero rows while no response has arrived.
			return (null != mListData) ? mListData.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is ignored, so each row's
			// listeners always capture its current position.
			convertView = LayoutInflater.from(DealersInfoListActivity.this)
					.inflate(R.layout.activity_dealers_info_list_item_layout, null);
			TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			nameTv.setText(mListData.get(position).getName());

			TextView orderRangeTv = (TextView) convertView.findViewById(R.id.order_range_tv);
			if(StringUtils.isNotBlank(mListData.get(position).getOrderRange()))
			{
				orderRangeTv.setText(mListData.get(position).getOrderRange());
				orderRangeTv.setVisibility(View.VISIBLE);
			}
			else
			{
				orderRangeTv.setVisibility(View.GONE);
			}

			TextView addressTv = (TextView) convertView.findViewById(R.id.address_tv);
			// When both application coordinates compare equal to zero the plain address is shown;
			// otherwise getdAddress is shown.
			if(0 == NumberUtils.doubleCompare(((AppApplication) getApplication()).getCurrentlatitude(), 0)
					&& 0 == NumberUtils.doubleCompare(((AppApplication) getApplication()).getCurrentLongitude(), 0))
			{
				addressTv.setText(mListData.get(position).getAddress());
			}
			else
			{
				addressTv.setText(mListData.get(position).getdAddress());
			}

			View inquiryTv = convertView.findViewById(R.id.inquiry_tv);
			inquiryTv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					inquiryFun(position);

					PartnerManager.getInstance().umengEvent(DealersInfoListActivity.this, "DEALERINFO-PRESS-ASKPRICEINFO");
				}
			});

			TextView goDealerTv = (TextView) convertView.findViewById(R.id.go_dealer_tv);
			// A phone number wins; otherwise navigation is offered only when both coordinates are
			// strictly positive, which is stricter than the non-zero test in dealerInfoClick. For
			// example, 31.2 and 121.4 show the button, while a negative longitude hides it.
			if(StringUtils.isNotBlank(mListData.get(position).getTel()))
			{
				goDealerTv.setText("打电话");
				goDealerTv.setVisibility(View.VISIBLE);
			}
			else if(StringUtils.isNotBlank("" + mListData.get(position).getLon())
					&& StringUtils.isNotBlank("" + mListData.get(position).getLat())
					&& NumberUtils.doubleCompare(mListData.get(position).getLat(), 0.0) > 0
					&& NumberUtils.doubleCompare(mListData.get(position).getLon(), 0.0) > 0)
			{
				goDealerTv.setText("到店看看");
				goDealerTv.setVisibility(View.VISIBLE);
			}
			else
			{
				goDealerTv.setVisibility(View.GONE);
			}
			// The click repeats the same checks at tap time, so the action matches the label set
			// above.
			goDealerTv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(StringUtils.isNotBlank(mListData.get(position).getTel()))
					{
						// 打电话
						callPhone(position);
					}
					else if(StringUtils.isNotBlank("" + mListData.get(position).getLon())
							&& StringUtils.isNotBlank("" + mListData.get(position).getLat())
							&& NumberUtils.doubleCompare(mListData.get(position).getLat(), 0.0) > 0
							&& NumberUtils.doubleCompare(mListData.get(position).getLon(), 0.0) > 0)
					{
						// 跳导航
						startNavigate(position);
					}
				}
			});

			return convertView;
		}
	};

	private void setActionbar(String title)
	{
		View statusBarView = findViewById(R.id.statusBarView);
		ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
		// Sizes the spacer view to the status bar height so the custom title bar sits below it.
		layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
		statusBarView.setLayoutParams(layoutParams);

		findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A blank title falls back to the default label.
		if(StringUtils.isNotBlank(title))
		{
			((TextView)findViewById(R.id.titleView)).setText(title);
		}
		else
		{
			((TextView)findViewById(R.id.titleView)).setText("经销商");
		}

		// The map option is always shown here; it only gets a click listener in initView when
		// there is data.
		findViewById(R.id.option_mapView).setVisibility(View.VISIBLE);
	}

	private void inquiryFun(int position)
	{
		// The extra keys have the same strings as this activity's INTENT_KEY constants, so model
		// and city pass straight on to the quote screen.
		Intent it = new Intent(this, QuotePriceInputActivity.class);
		it.putExtra("series_name", mSeriesName);
		it.putExtra("model_name", mModelName);
		it.putExtra("model_id", mModelId);
		it.putExtra("city_info", mCityInfo);
		it.putExtra("trail_page", 7);

		startActivity(it);
	}

	private void startNavigate(int index)
	{
		DealerInfoBean bean = mListData.get(index);

		Uri uri;
		Intent intent;
		try
		{
			// The geo URI labels the point with the encoded dealer name. For example, 31.2, 121.4
			// and a name give "geo:31.2,121.4?q=31.2,121.4(<name>)".
			uri = Uri.parse("geo:" + bean.getLat() + "," + bean.getLon() + "?q=" + bean.getLat() + "," + bean.getLon() + "(" + Uri.encode(bean.getName()) + ")");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		catch(ActivityNotFoundException e)
		{
			// Reached when no installed app can handle the geo URI.
			AppUtils.showToast(this, "您的手机未安装任何导航软件！");
		}
	}

	private void callPhone(int index)
	{
		// Guards the index before dialing, since the row callback passes the position it captured
		// when the row was built.
		if(null != mListData && index < mListData.size())
		{
			PhoneUtils.callPhoneDialFun(this, mListData.get(index).getTel());
			PartnerManager.getInstance().umengEvent(DealersInfoListActivity.this, "DEALERINFO-PRESS-PHONE");

			HashMap<String ,String> params = new HashMap<String, String>();
			params.put("current_page", "9");
			params.put("type", "72");
			params.put("content", "拨打了电话:" + mListData.get(index).getTel());
			((AppApplication)getApplication()).userBehaviour(this, params);

		}
	}
}
