/*
 * Shows one followed car series as a card: its image, city, model, guide price, dealer and lowest
 * prices with an up or down change, and a monthly price line chart. Everything is built once in
 * onCreateView from the serialized FollowDataBean that newInstance puts in the arguments. Taps on
 * the city or model label open a picker through startActivityForResult, and onActivityResult
 * passes the picked value to changeCity or changeModel; the follow button calls changeFollowState.
 * Each of these posts a Volley request tagged with sVolleyTag, shows the shared progress dialog
 * and, on success, sends local broadcasts so the hosting list can reload; onDestroyView cancels
 * pending requests by that tag.
 */
package cn.alvavo.quoteguy.follows;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.BaseJsonBean;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.FollowsListBean;
import cn.alvavo.quoteguy.beans.FollowsModelsBean;
import cn.alvavo.quoteguy.beans.UpdateBrowseCityBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.NumberUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.CustomProgressDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.apache.commons.lang.StringUtils;

/**
 * Fragment for follows item.
 */
public final class FollowsItemFragment extends Fragment {
  // Custom tag for cancel the GSON request,avoid the fragment destroyed but request will be
  // send back.
  private String sVolleyTag = "";
  /**
   * Bundle key under which newInstance stores the item data and onCreateView reads it back.
   */
  private static final String KEY_CONTENT = "FollowsItemFragment";
  /**
   * Request code for the city picker; onActivityResult matches it and hands the returned
   * "city_data" extra to changeCity.
   */
  private static final int START_SELECT_FOLLOW_CITY_REQUEST_CODE = 1001;
  /**
   * Request code for the model picker; onActivityResult matches it and hands the "model_data"
   * extra to changeModel.
   */
  private static final int START_SELECT_FOLLOW_MODEL_REQUEST_CODE = 1002;

  /**
   * Puts the follow item into the argument bundle, the only place onCreateView reads mData from.
   * Because the item travels in the arguments, it is still there when the framework re-creates the
   * fragment.
   */
  public static FollowsItemFragment newInstance(FollowsListBean.FollowDataBean data) {
    FollowsItemFragment f = new FollowsItemFragment();
    Bundle args = new Bundle();
    args.putSerializable(KEY_CONTENT, data);
    f.setArguments(args);
    return f;
  }

  private TextView mSeriesNameTv;
  private ImageView mCarImgIv;
  private TextView mFollowCityTv;
  private TextView mSeriesPriceTv;
  private TextView mFollowTv;
  private View mClickHereIv;
  private TextView mModelNameTv;
  private TextView mModelPriceTv;
  private View mDealerPriceLl;
  private TextView mDealerPriceTv;
  private TextView mDayPriceTv;
  private TextView mUpOrDownTv;
  private TextView mDiffPriceTv;
  private View mDealersInfoTv;
  private View mCallMeTv;
  private View mChartNoDataLl;
  private LineChartView mLineChartView;

  /**
   * Item this card shows, read again from the arguments on each onCreateView. A followType of 1
   * means followed and any other value means not followed. changeFollowState switches it between 1
   * and 0, and changeCity rewrites its city id and name after the server accepts the change.
   */
  private FollowsListBean.FollowDataBean mData;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Builds a new tag on each view creation from the class name plus the current time value, so
    // onDestroyView cancels only the requests this view queued and leaves those of other cards
    // alone.
    sVolleyTag = getClass().getName() + DateTimeUtils.getCurTimeLong();
    mData =
        (FollowsListBean.FollowDataBean) getArguments().getSerializable(KEY_CONTENT);
    View view =
        inflater.inflate(R.layout.fragment_follows_list_item_layout, container, false);

    mSeriesNameTv = (TextView) view.findViewById(R.id.series_name_tv);
    mSeriesNameTv.setText(mData.getSeriesName());

    mCarImgIv = (ImageView) view.findViewById(R.id.car_img_iv);
    // The placeholder color fills the image view until the image loads, and dontAnimate makes
    // Glide swap the image in without a transition.
    Glide.with(getContext()).load(mData.getImgUrl()).placeholder(R.color.default_bg_color)
        .dontAnimate().into(mCarImgIv);

    mFollowCityTv = (TextView) view.findViewById(R.id.follow_city_tv);
    mFollowCityTv.setText("报价城市：" + mData.getCityName());
    // Opens the city picker. The chosen city comes back through onActivityResult, not through this
    // listener.
    mFollowCityTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent it = new Intent(getContext(), SelectCityActivity.class);
        startActivityForResult(it, START_SELECT_FOLLOW_CITY_REQUEST_CODE);
        PartnerManager.getInstance().umengEvent(getActivity(), "HOME-CHANGE-CITY");
      }
    });

    mSeriesPriceTv = (TextView) view.findViewById(R.id.series_price_tv);
    mSeriesPriceTv.setText(mData.getSeriesPrice());

    mFollowTv = (TextView) view.findViewById(R.id.follow_tv);
    mClickHereIv = view.findViewById(R.id.click_here_iv);
    // This styling has to match the success callbacks in changeFollowState. A followed item gets
    // the gray "cancel follow" button with the hint arrow hidden; any other item gets the blue
    // "follow price drops" button with the hint shown.
    if (mData.getFollowType() == 1) {
      mFollowTv.setText("取消关注");
      mFollowTv.setBackground(
          getResources().getDrawable(R.drawable.btn_white_stroke_gray_corners_12dp));
      mFollowTv.setTextColor(getResources().getColor(R.color.black_color_word2));
      mClickHereIv.setVisibility(View.GONE);
    } else {
      mFollowTv.setText("关注降价");
      mFollowTv.setBackground(
          getResources().getDrawable(R.drawable.btn_blue_stroke_blue_corners_12dp));
      mFollowTv.setTextColor(getResources().getColor(R.color.blue_color7));
      mClickHereIv.setVisibility(View.VISIBLE);
    }
    mFollowTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the follow state from the current followType; the true flag makes a successful
        // request send the follows-changed broadcast.
        changeFollowState(true);
      }
    });

    mModelNameTv = (TextView) view.findViewById(R.id.model_name_tv);
    mModelNameTv.setText(mData.getModelName());
    mModelNameTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker gets the series id, and its result returns under
        // START_SELECT_FOLLOW_MODEL_REQUEST_CODE.
        Intent it = new Intent(getContext(), SelectFollowsModelActivity.class);
        it.putExtra("series_data", mData.getSeriesId());
        startActivityForResult(it, START_SELECT_FOLLOW_MODEL_REQUEST_CODE);
        PartnerManager.getInstance().umengEvent(getActivity(), "HOME-CHANGE-MODEL");
      }
    });

    mModelPriceTv = (TextView) view.findViewById(R.id.model_price_tv);
    // The value is shown in 万, so a modelPrice of "22.98" reads as 22.98万.
    mModelPriceTv.setText("厂商指导价：" + mData.getModelPrice() + "万");

    mDealerPriceLl = view.findViewById(R.id.dealer_price_ll);
    mDealerPriceTv = (TextView) view.findViewById(R.id.dealer_price_tv);
    mDayPriceTv = (TextView) view.findViewById(R.id.day_price_tv);
    mUpOrDownTv = (TextView) view.findViewById(R.id.up_or_down_tv);
    mDiffPriceTv = (TextView) view.findViewById(R.id.diff_price_tv);

    // With a single dealer the dealer price row is hidden. Otherwise the row shows dayPrice in 万
    // when it parses above zero, so "18.5" gives "18.5万"; a value of zero or less shows a no-quote
    // message instead. The arrow and the difference start hidden in both cases, and only the
    // followed branch below can reveal them.
    if (mData.isOneDealer()) {
      mDealerPriceLl.setVisibility(View.GONE);
      mDealerPriceTv.setVisibility(View.GONE);
      mUpOrDownTv.setVisibility(View.GONE);
      mDiffPriceTv.setVisibility(View.GONE);
    } else {
      mDealerPriceLl.setVisibility(View.VISIBLE);
      mDealerPriceTv.setVisibility(View.VISIBLE);
      mUpOrDownTv.setVisibility(View.GONE);
      mDiffPriceTv.setVisibility(View.GONE);
      if (NumberUtils.doubleCompare(Double.valueOf(mData.getDayPrice()), 0.0d) > 0) {
        mDealerPriceTv.setText(mData.getDayPrice() + "万");
      } else {
        mDealerPriceTv.setText("经销商暂无报价");
      }
    }

    // An unfollowed item shows a prompt in place of a price. A followed item with a positive
    // lowestPrice shows that price. When the price equals the guide price, the text adds a "price
    // being tracked" note and no arrow appears.
    if (mData.getFollowType() != 1) {
      mDayPriceTv.setText("关注降价后报价小哥就出发");
    } else {
      if (NumberUtils.doubleCompare(Double.valueOf(mData.getLowestPrice()), 0.0d) > 0) {
        if (NumberUtils.doubleCompare(Double.valueOf(mData.getModelPrice()),
                                      Double.valueOf(mData.getLowestPrice())) == 0) {
          //指导价和最低报价相等
          mDayPriceTv.setText(mData.getLowestPrice() + "万 价格跟进中");
        } else {
          mDayPriceTv.setText(mData.getLowestPrice() + "万");
          // The sign of subPriceNew picks the arrow, and both checks can't pass at once. A
          // negative value marks a rise and shows ↑ in dark text. A positive value marks a drop
          // and shows ↓ in green. Exactly zero leaves both views hidden. The amount shown comes
          // from subAbsPriceNew, so subPriceNew -0.3 with subAbsPriceNew 0.3 displays ↑ 0.3万.
          if (NumberUtils.doubleCompare(Double.valueOf(mData.getSubPriceNew()), 0.0) < 0) {
            //涨价了
            mUpOrDownTv.setText("\u2191");//向上的箭头
            mDiffPriceTv.setText(mData.getSubAbsPriceNew() + "万");
            mUpOrDownTv.setTextColor(getResources().getColor(R.color.black_color_word2));
            mDiffPriceTv.setTextColor(getResources().getColor(R.color.black_color_word2));
            mUpOrDownTv.setVisibility(View.VISIBLE);
            mDiffPriceTv.setVisibility(View.VISIBLE);
          }
          if (NumberUtils.doubleCompare(Double.valueOf(mData.getSubPriceNew()), 0.0) > 0) {
            //降价了
            mUpOrDownTv.setText("\u2193");//向下的箭头
            mDiffPriceTv.setText(mData.getSubAbsPriceNew() + "万");
            mUpOrDownTv.setTextColor(getResources().getColor(R.color.green_color));
            mDiffPriceTv.setTextColor(getResources().getColor(R.color.green_color));
            mUpOrDownTv.setVisibility(View.VISIBLE);
            mDiffPriceTv.setVisibility(View.VISIBLE);
          }
        }
      } else {
        // A followed item with no positive lowest price yet shows a waiting message instead.
        mDayPriceTv.setText("小哥已出发 询到底价通知你");
      }
    }

    mDealersInfoTv = view.findViewById(R.id.dealers_info_tv);
    mDealersInfoTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The follow request is only queued here, not awaited. The dealer list opens at once, so
        // on that screen the follow may still be pending or may have failed.
        if (mData.getFollowType() != 1) {
          //未关注click操作，开始关注。
          changeFollowState(true);
        }
        Intent it = new Intent(getContext(), DealersInfoListActivity.class);
        it.putExtra("model_id", mData.getModelId());
        it.putExtra("city_info", mData.getCityInfo());
        it.putExtra("series_name", mData.getSeriesName());
        it.putExtra("model_name", mData.getModelName());
        startActivity(it);
        PartnerManager.getInstance().umengEvent(getActivity(), "HOME-DEALERINFO");
      }
    });

    mCallMeTv = view.findViewById(R.id.call_me_tv);
    mCallMeTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same pattern as the dealers-info tap: an unfollowed item is followed first without
        // waiting, and then the quote input screen opens.
        if (mData.getFollowType() != 1) {
          //未关注click操作，开始关注。
          changeFollowState(true);
        }
        // The quote input screen gets the series and model names, model id and city info, plus a
        // trail_page value of 6.
        Intent it = new Intent(getContext(), QuotePriceInputActivity.class);
        it.putExtra("series_name", mData.getSeriesName());
        it.putExtra("model_name", mData.getModelName());
        it.putExtra("model_id", mData.getModelId());
        it.putExtra("city_info", mData.getCityInfo());
        it.putExtra("trail_page", 6);
        startActivity(it);
        PartnerManager.getInstance().umengEvent(getActivity(), "HOME-LINKME");
      }
    });

    mChartNoDataLl = view.findViewById(R.id.chart_no_data_ll);
    mLineChartView = (LineChartView) view.findViewById(R.id.line_chart_view);

    // Chooses between the chart and the no-data view. For an unfollowed item the chart is hidden
    // when either list is empty; for a followed item both lists must be empty. For example, a
    // followed item with five days and an empty monthPrice still shows the chart, where
    // initLineChart can draw only the lowest-price line.
    boolean isEmptyData = false;
    if (mData.getFollowType() != 1) {
      if (mData.getMonthDay().isEmpty() || mData.getMonthPrice().isEmpty()) {
        //为空，显示提示
        isEmptyData = true;
      }
    } else {
      if (mData.getMonthDay().isEmpty() && mData.getMonthPrice().isEmpty()) {
        //为空，显示提示
        isEmptyData = true;
      }
    }
    if (isEmptyData) {
      mChartNoDataLl.setVisibility(View.VISIBLE);
      mLineChartView.setVisibility(View.GONE);
    } else {
      mChartNoDataLl.setVisibility(View.GONE);
      mLineChartView.setVisibility(View.VISIBLE);
      // The chart is built only here, and only on the branch where its view is visible.
      initLineChart();
    }
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reports page start to analytics under the class's simple name; onPause reports the matching
    // end under the same name.
    PartnerManager.getInstance().umengOnPageStart(this.getClass().getSimpleName());
  }

  @Override
  public void onPause() {
    super.onPause();
    PartnerManager.getInstance().umengOnPageEnd(this.getClass().getSimpleName());
  }

  @Override
  public void onDestroyView() {
    //need to cancel by tag,or the request will be send back while this fragment has
    // destroyed.
    VolleyRequestQueueManager.getInstance().cancelAllRequest(sVolleyTag);
    super.onDestroyView();
    // The dialog is closed here as well, because a request cancelled above never reaches the
    // callback that would close it.
    dismissProgressDialog();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK is handled here, and in that case super is not called. Any other result,
    // including a cancelled picker, goes to super unchanged. changeCity and changeModel read ids
    // from the returned bean, so a picker that returns RESULT_OK must put its extra in the intent.
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == START_SELECT_FOLLOW_CITY_REQUEST_CODE) {
        CityBean cityBean = (CityBean) data.getSerializableExtra("city_data");
        changeCity(cityBean);
      }
      if (requestCode == START_SELECT_FOLLOW_MODEL_REQUEST_CODE) {
        FollowsModelsBean.FollowsModelBean modelBean =
            (FollowsModelsBean.FollowsModelBean) data.getSerializableExtra("model_data");
        changeModel(modelBean);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Builds the chart from mData's monthly lists and returns without drawing when there are no day
   * labels. X positions are list indices, so point i of each price line sits above day label i.
   */
  private void initLineChart() {
    if (mData == null || mData.getMonthDay() == null || mData.getMonthDay().isEmpty()) {
      return;
    }
    List<PointValue> pointValuesMonthPrice = new ArrayList<>();
    List<PointValue> pointValuesMonthLowestPrice = new ArrayList<>();
    List<AxisValue> axisXValues = new ArrayList<>();
    List<AxisValue> axisYValues = new ArrayList<>();
    int i = 0;
    for (i = 0; i < mData.getMonthDay().size(); i++) {
      axisXValues.add(new AxisValue(i).setLabel(mData.getMonthDay().get(i)));
    }
    for (i = 0; i < mData.getArrPrice().size(); i++) {
      axisYValues.add(new AxisValue(i).setLabel(mData.getArrPrice().get(i)));
    }
    List<Line> lines = new ArrayList<Line>();
    // The dealer price line is blue, thicker and has larger points. With labels only for the
    // selected point, tapping a point shows text such as "经销商价：18.5万".
    if (mData.getMonthPrice() != null && !mData.getMonthPrice().isEmpty()) {
      for (i = 0; i < mData.getMonthPrice().size(); i++) {
        pointValuesMonthPrice.add(
            new PointValue(i, mData.getMonthPrice().get(i)).setLabel(
                "经销商价：" + String.valueOf(mData.getMonthPrice().get(i)) + "万"));
      }
      Line line = new Line(pointValuesMonthPrice).setColor(getResources().getColor(R.color.blue_color9));
      line.setStrokeWidth(3);
      line.setPointRadius(4);
      line.setShape(ValueShape.CIRCLE);
      line.setCubic(true);
      line.setFilled(false);
      line.setHasLabels(false);
      line.setHasLabelsOnlyForSelected(true);
      line.setHasLines(true);
      line.setHasPoints(true);
      line.setPointColor(getResources().getColor(R.color.blue_color9));
      lines.add(line);
    }
    // Only a followed item with lowest-price data gets the second line. It is red, thinner and has
    // smaller points, so the two series stay apart when they overlap.
    if (mData.getFollowType() == 1) {
      if (mData.getMonthLowestPrice() != null && !mData.getMonthLowestPrice().isEmpty()) {
        for (i = 0; i < mData.getMonthLowestPrice().size(); i++) {
          pointValuesMonthLowestPrice.add(new PointValue(i, mData.getMonthLowestPrice().get(i))
                                               .setLabel("报价小哥价：" + String.valueOf(mData.getMonthLowestPrice().get(i)) + "万"));
        }
        Line line = new Line(pointValuesMonthLowestPrice).setColor(getResources().getColor(R.color.red_color4));
        line.setStrokeWidth(2);
        line.setPointRadius(3);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(true);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(true);
        line.setHasLines(true);
        line.setHasPoints(true);
        line.setPointColor(getResources().getColor(R.color.red_color4));
        lines.add(line);
      }
    }
    LineChartData data = new LineChartData();
    data.setLines(lines);
    data.setValueLabelBackgroundEnabled(false);
    data.setValueLabelsTextColor(getResources().getColor(R.color.black_color_word1));
    data.setValueLabelTextSize(10);
    Axis axisX = new Axis();
    axisX.setHasTiltedLabels(false);
    axisX.setTextColor(getResources().getColor(R.color.black_color_word3));
    axisX.setTextSize(10);
    // The bottom axis label width is set to the number of days, so five days allows labels of five
    // characters.
    axisX.setMaxLabelChars(mData.getMonthDay().size());
    axisX.setHasLines(true);
    axisX.setHasSeparationLine(true);
    axisX.setValues(axisXValues);
    data.setAxisXBottom(axisX);
    Axis axisY = new Axis();
    axisY.setTextSize(10);
    axisY.setTextColor(getResources().getColor(R.color.black_color_word3));
    axisY.setHasLines(true);
    axisY.setHasSeparationLine(false);
    axisY.setMaxLabelChars(5);
    data.setAxisYLeft(axisY);
    // The chart reacts to touch only by selecting values. Zoom and scroll are off, so the viewport
    // set below is what the user sees.
    mLineChartView.setInteractive(true);
    mLineChartView.setZoomEnabled(false);
    mLineChartView.setContainerScrollEnabled(false, ContainerScrollType.HORIZONTAL);
    mLineChartView.setScrollEnabled(false);
    mLineChartView.setValueTouchEnabled(true);
    mLineChartView.setValueSelectionEnabled(true);
    mLineChartView.setLineChartData(data);
    mLineChartView.setVisibility(View.VISIBLE);
    // The vertical range comes from the first and last entries of arrPrice, parsed as integers and
    // padded by one. For example, ["15","17","19"] gives a bottom of 14 and a top of 20, so
    // arrPrice must hold at least one whole-number string. Left 0 and right 4.2 show x positions 0
    // through 4, so five points fit with a small right margin. Setting both the maximum and the
    // current viewport fixes this view in place.
    Viewport v = new Viewport(mLineChartView.getMaximumViewport());
    v.bottom = Integer.parseInt(mData.getArrPrice().get(0)) - 1.0f;
    v.top = Integer.parseInt(mData.getArrPrice().get(mData.getArrPrice().size() - 1)) + 1.0f;
    v.left = 0;
    v.right = 4.2f;
    mLineChartView.setMaximumViewport(v);
    mLineChartView.setCurrentViewport(v);
  }

  /**
   * 改变关注状态
   */
  private void changeFollowState(final boolean isFefresh) {
    // Followed items are unfollowed and all others are followed. Following posts the follow id and
    // city id to UPDATE_BROWSE_MODEL; unfollowing posts the follow id and model id to
    // REMOVE_FOLLOW_MODEL. On success the button is restyled as in onCreateView and followType is
    // set to 1 or 0. On error only the dialog closes, so the card keeps its previous state.
    if (mData.getFollowType() != 1) {
      // change to followed
      PartnerManager.getInstance().umengEvent(getActivity(), "HOME-CLICK-FOLLOW");
      showProgressDialog();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("follow_id", mData.getId());
      params.put("city_id", mData.getCityId());
      GsonRequest<BaseJsonBean> gsonRequest =
          new GsonRequest<BaseJsonBean>(getActivity(), Request.Method.POST,
                                        ApiEndpoints.UPDATE_BROWSE_MODEL, BaseJsonBean.class,
                                        new Response.Listener<BaseJsonBean>() {
                                          @Override
                                          public void onResponse(BaseJsonBean response) {
                                            mFollowTv.setText("取消关注");
                                            mFollowTv.setBackground(
                                                getResources().getDrawable(
                                                    R.drawable.btn_white_stroke_gray_corners_12dp));
                                            mFollowTv
                                                .setTextColor(getResources().getColor(R.color.black_color_word2));
                                            mClickHereIv.setVisibility(View.GONE);
                                            // Setting followType here makes the next tap on the
                                            // follow, dealers-info or call-me view branch on the
                                            // new state.
                                            mData.setFollowType(1);
                                            if (isFefresh) {
                                              AppLocalBroadcastManager.getInstance()
                                                  .sendBroadcast("app_broadcast_follows_changed");
                                            }
                                            dismissProgressDialog();
                                          }
                                        }, new GsonErrorListener(getActivity()) {
                                      @Override
                                      public void onGsonErrorRespinse(VolleyError error) {
                                        dismissProgressDialog();
                                      }
                                    }, params);
      // Queued under sVolleyTag so that onDestroyView can cancel it if the view goes away first.
      VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    } else {
      // change to unfollowed
      PartnerManager.getInstance().umengEvent(getActivity(), "HOME-CLICK-UNFOLLOW");
      showProgressDialog();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("follow_id", mData.getId());
      params.put("model_id", mData.getModelId());
      GsonRequest<BaseJsonBean> gsonRequest =
          new GsonRequest<BaseJsonBean>(getActivity(), Request.Method.POST,
                                        ApiEndpoints.REMOVE_FOLLOW_MODEL, BaseJsonBean.class,
                                        new Response.Listener<BaseJsonBean>() {
                                          @Override
                                          public void onResponse(BaseJsonBean response) {
                                            mFollowTv.setText("关注降价");
                                            mFollowTv.setBackground(
                                                getResources().getDrawable(
                                                    R.drawable.btn_blue_stroke_blue_corners_12dp));
                                            mFollowTv.setTextColor(getResources().getColor(R.color.blue_color7));
                                            mClickHereIv.setVisibility(View.VISIBLE);
                                            mData.setFollowType(0);
                                            if (isFefresh) {
                                              AppLocalBroadcastManager.getInstance()
                                                  .sendBroadcast("app_broadcast_follows_changed");
                                            }
                                            dismissProgressDialog();
                                          }
                                        }, new GsonErrorListener(getActivity()) {
                                      @Override
                                      public void onGsonErrorRespinse(VolleyError error) {
                                        dismissProgressDialog();
                                      }
                                    }, params);
      VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }
  }

  /**
   * 改变城市。
   */
  private void changeCity(final CityBean bean) {
    // Picking the city already in use does nothing, not even the dialog. StringUtils.equals also
    // treats two null ids as equal.
    if (!StringUtils.equals(mData.getCityId(), bean.getId())) {
      showProgressDialog();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("follow_id", mData.getId());
      params.put("city_id", bean.getId());
      GsonRequest<UpdateBrowseCityBean> gsonRequest =
          new GsonRequest<UpdateBrowseCityBean>(getActivity(), Request.Method.POST,
                                                ApiEndpoints.UPDATE_BROWSE_CITY, UpdateBrowseCityBean.class,
                                                new Response.Listener<UpdateBrowseCityBean>() {
                                                  @Override
                                                  public void onResponse(UpdateBrowseCityBean response) {
                                                    // mData and the city label change only after the
                                                    // server accepts the new city.
                                                    mData.setCityId(bean.getId());
                                                    mData.setCityName(bean.getName());
                                                    mFollowCityTv.setText("报价城市：" + mData.getCityName());
                                                    // The response decides which broadcasts go out. If
                                                    // there is no dealer, a recommend-cities broadcast
                                                    // carries the city, model and follow ids, followed
                                                    // by follows-changed. If there is a dealer and the
                                                    // items were merged, follows-changed carries
                                                    // follows-index 0 so the list can return to the
                                                    // first item. In the remaining case a plain
                                                    // follows-changed is sent.
                                                    if (!response.isDealer()) {
                                                      Intent it = new Intent(
                                                          "app_broadcast_follows_get_recommend_cities");
                                                      it.putExtra("follow-city-id", mData.getCityId());
                                                      it.putExtra("follow-model-id", mData.getModelId());
                                                      it.putExtra("follow-id", mData.getId());
                                                      AppLocalBroadcastManager.getInstance().sendBroadcast(it);
                                                      AppLocalBroadcastManager.getInstance()
                                                          .sendBroadcast("app_broadcast_follows_changed");
                                                    } else {
                                                      if (response.isMerge()){
                                                        //合并，定位到第一个item
                                                        AppLocalBroadcastManager.getInstance()
                                                            .sendBroadcast("app_broadcast_follows_changed",
                                                                           "follows-index", 0);
                                                      }else {
                                                        AppLocalBroadcastManager.getInstance()
                                                            .sendBroadcast("app_broadcast_follows_changed");
                                                      }
                                                    }
                                                    dismissProgressDialog();
                                                  }
                                                }, new GsonErrorListener(getActivity()) {
                                          @Override
                                          public void onGsonErrorRespinse(VolleyError error) {
                                            dismissProgressDialog();
                                          }
                                        }, params);
      VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }
  }

  /**
   * 改变车系型号。
   */
  private void changeModel(final FollowsModelsBean.FollowsModelBean model) {
    // Picking the current model is ignored. The request sends the follow id, the current city id
    // and the new model id. mData and the labels are not touched here; on success the
    // follows-changed broadcast is the only follow-up.
    if (!StringUtils.equals(mData.getModelId(), model.getId())) {
      showProgressDialog();
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("follow_id", mData.getId());
      params.put("city_id", mData.getCityId());
      params.put("model_id", model.getId());
      GsonRequest<BaseJsonBean> gsonRequest =
          new GsonRequest<BaseJsonBean>(getActivity(), Request.Method.POST,
                                        ApiEndpoints.UPDATE_FOLLOW_MODEL, BaseJsonBean.class,
                                        new Response.Listener<BaseJsonBean>() {
                                          @Override
                                          public void onResponse(BaseJsonBean response) {
                                            AppLocalBroadcastManager.getInstance()
                                                .sendBroadcast("app_broadcast_follows_changed");
                                            dismissProgressDialog();
                                          }
                                        }, new GsonErrorListener(getActivity()) {
                                      @Override
                                      public void onGsonErrorRespinse(VolleyError error) {
                                        dismissProgressDialog();
                                      }
                                    }, params);
      VolleyRequestQueueManager.getInstance().addRequest(getContext(), gsonRequest, sVolleyTag);
    }
  }

  /**
   * One dialog serves every request made by this fragment; null means none is open or built yet.
   */
  private CustomProgressDialog mProgressDialog;

  /**
   * 显示等待框
   */
  private void showProgressDialog() {
    // Built lazily with touch dismissal turned off. Overlapping requests share this one dialog,
    // and the first request to finish closes it.
    if (mProgressDialog == null) {
      mProgressDialog = new CustomProgressDialog(getContext());
      mProgressDialog.setTouchAble(false);
    }
    mProgressDialog.show();
  }

  /**
   * 消失等待框
   */
  private void dismissProgressDialog() {
    // Dismisses the dialog only if it is showing, then drops the instance so the next
    // showProgressDialog builds a new one.
    if (mProgressDialog != null) {
      if (mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
      mProgressDialog = null;
    }
  }
}
