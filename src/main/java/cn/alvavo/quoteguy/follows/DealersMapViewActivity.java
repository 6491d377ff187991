/*
 * Shows the dealers passed in the launching intent as markers on an AMap map, together with a
 * marker for the user's current position, and fills a card with a dealer's name and address when
 * its marker is tapped. onCreate builds a per-instance request tag, then initView binds the map
 * and card views before initData places markers on them. Each dealer marker carries its list index
 * as its object; the click handler hands that index to showDealerInfo, which stores it as the
 * navigate button's tag so startNavigate can read it back. The MapView is given the activity's
 * lifecycle calls.
 */
package cn.alvavo.quoteguy.follows;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.DealerInfoBean;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.NumberUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class DealersMapViewActivity extends BaseFragmentActivity {

	public static final String INTENT_KEY_DEALERS_DATA = "dealers_data";

	/**
	 * Tag for Volley requests from this screen, built in onCreate from the class name and the
	 * current time so onDestroy cancels only this instance's requests.
	 */
	private String sVolleyTag = "";

	private ArrayList<DealerInfoBean> mListData;
	/**
	 * User's position, read from the application in initData; 0,0 for both counts as no known
	 * position and gets no marker.
	 */
	private double mPeopleLat = 0;
	private double mPeopleLon = 0;

	private MapView mMapView;
	private RelativeLayout mMainRl;
	private TextView mCompanyTv;
	private TextView mAddressTv;
	private View mNavigateView;
	private View mDealerInfoRl;
	private View mTipTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();
		setContentView(R.layout.activity_dealers_map_view_layout);
		setActionbar("经销商地图");
		setSlidingMenu(false);
		// initView must run first, since initData uses the map and card views it binds.
		initView(savedInstanceState);
		initData();
	}

	private void initView(Bundle savedInstanceState) {
		mMapView = (MapView) findViewById(R.id.map_view);
		// The saved state is forwarded to the MapView, which then receives the matching resume,
		// pause, save and destroy calls below.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMap().getUiSettings().setZoomControlsEnabled(false);

		mMainRl = (RelativeLayout) findViewById(R.id.main_rl);
		mCompanyTv = (TextView) findViewById(R.id.company_tv);
		mAddressTv = (TextView) findViewById(R.id.address_tv);
		mNavigateView = findViewById(R.id.navigate_iv);
		mNavigateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the list index set by showDealerInfo, so the button navigates to
				// whichever dealer is on the card.
				DealersMapViewActivity.this.startNavigate((int)v.getTag());
			}
		});
		mDealerInfoRl = findViewById(R.id.dealer_info_rl);
		mTipTv = findViewById(R.id.tip_tv);
	}

	private void initData() {

		// A null or empty list leaves the map with at most the user's marker.
		mListData = (ArrayList<DealerInfoBean>) getIntent().getSerializableExtra(INTENT_KEY_DEALERS_DATA);
		mPeopleLat = ((AppApplication) getApplication()).getCurrentlatitude();
		mPeopleLon = ((AppApplication) getApplication()).getCurrentLongitude();

		if (mListData != null && !mListData.isEmpty()) {
			boolean centred = false;
			for (int i = 0; i < mListData.size(); i++) {
				// A dealer gets a marker only if its latitude or longitude is non-zero; a skipped
				// entry still keeps its index, so marker objects match list positions.
				if (StringUtils.isNotBlank("" + mListData.get(i).getLon()) && StringUtils.isNotBlank("" + mListData.get(i).getLat())
						&& (NumberUtils.doubleCompare(mListData.get(i).getLat(), 0) != 0 || NumberUtils.doubleCompare(mListData.get(i).getLon(), 0) != 0)) {
					MarkerOptions options = new MarkerOptions();
					LatLng point =new LatLng(mListData.get(i).getLat(), mListData.get(i).getLon());
					options.position(point);
					//添加Marker，并将序号作为object，这样, 在点击时可以从object里面检索marker
					mMapView.getMap().addMarker(options).setObject(i);
					// The camera is centred on the first entry that has a location.
					if (!centred) {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point,12);
						mMapView.getMap().moveCamera(cameraUpdate);
						centred = true;
					}
				}
			}
		}

		if (NumberUtils.doubleCompare(mPeopleLat, 0) != 0 || NumberUtils.doubleCompare(mPeopleLon, 0) != 0) {
			MarkerOptions options = new MarkerOptions();
			LatLng point = new LatLng(mPeopleLat, mPeopleLon);
			options.position(point);
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_people_local));
			// -100 marks the user's marker; the click handler treats any negative object as not a
			// dealer.
			mMapView.getMap().addMarker(options).setObject(-100);
		}

		mMapView.getMap().setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				// A dealer marker fills the card and recentres on that dealer; changeLatLng moves
				// only the centre, so the current zoom is kept. The user's marker recentres on the
				// user's position.
				int index = (int) marker.getObject();
				if (index > -1) {
					showDealerInfo(index);
					LatLng point = new LatLng(mListData.get(index).getLat(), mListData.get(index).getLon());
					CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(point);
					mMapView.getMap().moveCamera(cameraUpdate);
				} else if (NumberUtils.doubleCompare(mPeopleLat, 0) != 0 || NumberUtils.doubleCompare(mPeopleLon, 0) != 0) {
					LatLng point = new LatLng(mPeopleLat, mPeopleLon);
					CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(point);
					mMapView.getMap().moveCamera(cameraUpdate);
				}

				// Returning true consumes the click, so the map's default marker handling is
				// skipped.
				return true;
			}
		});

		// With exactly one dealer its card is filled at once; with more, the card waits for a
		// marker tap.
		if (mListData != null && !mListData.isEmpty() && mListData.size() == 1) {
			showDealerInfo(0);
		}

		// The main layout is revealed only after markers and the click listener are in place.
		mMainRl.setVisibility(View.VISIBLE);
	}

	private void showDealerInfo(int index) {
		DealerInfoBean bean = mListData.get(index);
		if (bean != null) {

			// Only non-blank values replace the text; a blank name or address keeps whatever the
			// view showed before.
			if (StringUtils.isNotBlank(bean.getName())) {
				mCompanyTv.setText(bean.getName());
			}

			if (StringUtils.isNotBlank(bean.getAddress())) {
				mAddressTv.setText(bean.getAddress());
			}

			// Same location test as in initData: navigation is offered only for a dealer with a
			// non-zero coordinate.
			if (StringUtils.isNotBlank("" + bean.getLon()) && StringUtils.isNotBlank("" + bean.getLat())
					&& (NumberUtils.doubleCompare(bean.getLat(), 0) != 0 || NumberUtils.doubleCompare(bean.getLon(), 0) != 0)) {
				mNavigateView.setVisibility(View.VISIBLE);
			} else {
				mNavigateView.setVisibility(View.GONE);
			}
			// The tag is set even when the button is hidden, so it always holds the index of the
			// dealer on the card.
			mNavigateView.setTag(index);

			mDealerInfoRl.setVisibility(View.VISIBLE);
			mTipTv.setVisibility(View.GONE);
		}
	}

	private void startNavigate(int index) {
		DealerInfoBean bean = mListData.get(index);
		Uri uri;
		Intent intent;
		try {
			// Builds a geo: URI from lat and lon, labelled with the encoded name; opening it needs
			// an installed app that handles ACTION_VIEW for that scheme.
			uri = Uri.parse("geo:" + bean.getLat() + "," + bean.getLon() + "?q=" + bean.getLat() + "," + bean.getLon() + "(" + Uri.encode(bean.getName()) + ")");
			// For lat 31.2, lon 121.5 and name "A B", the parsed URI is
			// geo:31.2,121.5?q=31.2,121.5(A%20B).
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// startActivity throws this when no app handles the geo URI; the user only gets a
			// toast.
			AppUtils.showToast(this, "您的手机未安装任何导航软件！");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		PartnerManager.getInstance().umengOnResume(this);
	}
	/**
	 * 方法必须重写 Activity的生命周期
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		PartnerManager.getInstance().umengOnPause(this);
	}
	/**
	 * 方法必须重写 Activity的生命周期
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	/**
	 * 方法必须重写 Activity的生命周期
	 */
	@Override
	protected void onDestroy() {
		// Requests under this screen's tag are cancelled before teardown so their listeners don't
		// run for a destroyed activity.
		VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
		super.onDestroy();
		mMapView.onDestroy();
		PartnerManager.getInstance().onDestroyAMapLocationClient();
	}

	/**
	 *  设置自定义ActionBar状态栏高度和标题
	 * @param title
	 */
	private void setActionbar(String title) {
		View statusBarView = findViewById(R.id.statusBarView);
		ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
		// The spacer view is sized to the real status bar height so the custom title bar sits
		// below it.
		layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
		statusBarView.setLayoutParams(layoutParams);
		findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// A blank title clears the title view instead of leaving the layout's text.
		if(StringUtils.isNotBlank(title)) {
			((TextView)findViewById(R.id.titleView)).setText(title);
		}else {
			((TextView)findViewById(R.id.titleView)).setText("");
		}
	}
}
