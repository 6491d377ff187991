/*
 * Shows a side-by-side comparison of car configurations in a table with fixed top and left
 * headers. onCreate reads the series, model and title from the intent and builds the views. It
 * then posts a message whose handler calls getDataFromServer, and the POST response fills
 * mTableData, which the inner adapter reads on every call. mTableData is a list of columns, each a
 * list of rows: column 0 holds the row labels and row 0 of each column holds its header, so the
 * adapter shifts every index by one. Closing a car column and hiding identical rows both edit
 * mTableData in place and then notify the adapter, and hideFun keeps a copy in mOriginalTableData
 * to restore from.
 */
package cn.alvavo.quoteguy.choosecar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.SeriesPropertiesBean;
import cn.alvavo.quoteguy.beans.SeriesPropertiesBean.SeriesPropertiesDataBean;
import cn.alvavo.quoteguy.beans.SeriesPropertiesBean.TableItemBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.PartnerManager;
import cn.alvavo.quoteguy.utils.DateTimeUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;
import cn.alvavo.quoteguy.utils.http.GsonErrorListener;
import cn.alvavo.quoteguy.utils.http.GsonRequest;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;
import cn.alvavo.quoteguy.widget.slidingmenu.lib.SlidingMenu;
import cn.alvavo.quoteguy.widget.tablefixheader.BaseTableAdapter;
import cn.alvavo.quoteguy.widget.tablefixheader.TableFixHeaders;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CarPropertiesActivity extends BaseFragmentActivity {

    public static final String INTENT_KEY_SERIES_ID = "series_id";
    public static final String INTENT_KEY_MODEL_ID = "model_id";
    public static final String INTENT_KEY_SERIES_NAME = "series_name";

    /**
     * Message code that starts a load; onCreate and netWorkFailedRetry both send it.
     */
    private static final int HANDLER_MESSAGE_GET_INIT_DATA = 1000;
    private Handler mHandler = null;

    /**
     * Tag given to every request this activity queues, so onDestroy can cancel all of them at
     * once.
     */
    private String sVolleyTag = "";
    private TableFixHeaders mTableFixHeaders = null;
    private CarPropertiesTableAdapter mAdapter = new CarPropertiesTableAdapter();
    private String mModelId = "", mSeriesId = "", mSeriesName = "";
    /**
     * Starts as an empty bean so mData is not null before the first response; a response can still
     * set it to null, which onResponse checks.
     */
    private SeriesPropertiesDataBean mData = new SeriesPropertiesBean().new SeriesPropertiesDataBean();
    /**
     * The outer index is the data column (0 = row labels, 1 and up = cars) and the inner index is
     * the data row (0 = header). The response replaces this list, and modelCloseFun and hideFun
     * edit it.
     */
    private ArrayList<ArrayList<TableItemBean>> mTableData = new ArrayList<ArrayList<TableItemBean>>();
    /**
     * Copy of mTableData taken when identical rows are hidden, used to restore the full rows.
     */
    private ArrayList<ArrayList<TableItemBean>> mOriginalTableData = new ArrayList<ArrayList<TableItemBean>>();
    private View mNoDataView;
    /**
     * True while identical cell rows are removed from mTableData; it picks hideFun's branch and
     * the top-left button's label and style.
     */
    private boolean isHidden = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Class name plus current time, so the tag belongs to this activity instance.
        sVolleyTag = CarPropertiesActivity.this.getClass().getName()
                + DateTimeUtils.getCurTimeLong();

        mSeriesId = getIntent().getStringExtra(INTENT_KEY_SERIES_ID);
        mModelId = getIntent().getStringExtra(INTENT_KEY_MODEL_ID);
        mSeriesName = getIntent().getStringExtra(INTENT_KEY_SERIES_NAME);

        // The layout must be set before setActionbar and initViews, which look up views in it.
        setContentView(R.layout.activity_car_properties_layout);

        setSlidingMenu(SlidingMenu.TOUCHMODE_MARGIN);

        setActionbar(mSeriesName);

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

        initViews();

        // The first load goes through the handler, so it runs after onCreate returns rather than
        // inside it.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled by tag before teardown, so Volley delivers no response to
        // this activity's views.
        VolleyRequestQueueManager.getInstance().cancelAllRequest(
                sVolleyTag);
        super.onDestroy();

        // Drops any queued load message so getDataFromServer is not reached after destruction.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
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
    public void netWorkFailedRetry() {
        super.netWorkFailedRetry();
        // Reuses the initial load message after the base class handles the retry.
        mHandler.sendEmptyMessage(HANDLER_MESSAGE_GET_INIT_DATA);
    }

    private void initViews() {

        mTableFixHeaders = (TableFixHeaders) findViewById(R.id.table);
        mTableFixHeaders.setAdapter(mAdapter);
        // The table stays hidden until a response with both properties and cars arrives.
        mTableFixHeaders.setVisibility(View.GONE);

        mNoDataView = findViewById(R.id.no_data_tv);
    }

    private void getDataFromServer() {
        // The success and error callbacks both dismiss this loading view.
        showLoadingView(true);

        Map<String, String> params = new HashMap<String, String>();

        params.put("series_id", mSeriesId);
        params.put("model_id", mModelId);
        params.put("type", "series");

        GsonRequest<SeriesPropertiesBean> gsonRequest = new GsonRequest<SeriesPropertiesBean>(
                CarPropertiesActivity.this, Request.Method.POST,
                ApiEndpoints.SERIES_PROPERTIES, SeriesPropertiesBean.class,
                new Response.Listener<SeriesPropertiesBean>() {
                    @Override
                    public void onResponse(SeriesPropertiesBean response) {
                        mData = response.getData();
                        // The table shows only when the data, its property list and its car list
                        // are all non-null and non-empty. For example, an empty car list shows the
                        // no-data view instead.
                        if (mData != null && mData.getPropertyList() != null && mData.getCars() != null
                                && !mData.getPropertyList().isEmpty() && !mData.getCars().isEmpty()) {
                            // This replaces the list reference; the adapter reads mTableData on
                            // each call, so notifying it is enough to redraw.
                            mTableData = mData.getTableData();

                            mAdapter.notifyDataSetChanged();
                            mTableFixHeaders.setVisibility(View.VISIBLE);
                            mNoDataView.setVisibility(View.GONE);
                        } else {
                            mTableFixHeaders.setVisibility(View.GONE);
                            mNoDataView.setVisibility(View.VISIBLE);
                        }
                        dismissLoadingView();
                    }
                },
                new GsonErrorListener(CarPropertiesActivity.this) {
                    @Override
                    public void onGsonErrorRespinse(VolleyError error) {
                        // Puts the base class's network-failure view inside the root layout.
                        showNetWorkFailedView((ViewGroup) CarPropertiesActivity.this
                                .findViewById(R.id.root_rl));
                        dismissLoadingView();
                    }
                }, params);

        VolleyRequestQueueManager.getInstance().addRequest(
                CarPropertiesActivity.this, gsonRequest, sVolleyTag);
    }

    private void setActionbar(String title) {
        View statusBarView = findViewById(R.id.statusBarView);

        ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
        // Sizes the spacer view to the status bar height so the custom bar sits below it.
        layoutParams.height = ScreenExtUtils.getStatusBarHeight(getApplicationContext());
        statusBarView.setLayoutParams(layoutParams);

        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aView) {
                CarPropertiesActivity.this.finish();
            }
        });

        // A null or blank title falls back to a fixed default label.
        if (StringUtils.isNotBlank(title)) {
            ((TextView) findViewById(R.id.titleView)).setText(title);
        } else {
            ((TextView) findViewById(R.id.titleView)).setText("车型配置");
        }
    }

    /**
     * column is a data index (adapter column + 1) taken from the close view's tag; the whole car
     * column is removed.
     */
    private void modelCloseFun(int column) {
        mTableData.remove(column);
        // While hidden, fewer than three columns (labels plus one car) leaves nothing to compare,
        // so the table goes back to the snapshot's columns 0 and 1 and hiding ends. Column 1 is
        // never closed, because adapter column 0 has no close view, so it is still the car on
        // screen, now with all rows. Example: labels, A and B hidden; closing B leaves two
        // columns, and A's full rows return.
        if (isHidden && 3 > mTableData.size()) {
            mTableData.clear();
            mTableData.add(mOriginalTableData.get(0));
            mTableData.add(mOriginalTableData.get(1));
            isHidden = false;
        }

        mAdapter.notifyDataSetChanged();
    }

    private void hideFun() {
        if (!isHidden) {
            // Builds new lists and new beans holding the table type, content and type of each
            // cell, so removing rows from mTableData below leaves the snapshot whole.
            mOriginalTableData.clear();
            for (int i = 0; i < mTableData.size(); i++) {
                ArrayList<TableItemBean> tColumnsData = new ArrayList<TableItemBean>();
                for (int j = 0; j < mTableData.get(i).size(); j++) {
                    TableItemBean data = new SeriesPropertiesBean().new TableItemBean();
                    data.setTableType(mTableData.get(i).get(j).getTableType());
                    data.setContent(mTableData.get(i).get(j).getContent());
                    data.setType(mTableData.get(i).get(j).getType());
                    tColumnsData.add(data);
                }
                mOriginalTableData.add(tColumnsData);
            }
            // Walks car column 1 from the last row down to row 2, so a removal never shifts a row
            // not yet visited; rows 0 and 1 are never removed. Example: if rows 5 and 3 match,
            // removing 5 first leaves 3 at index 3.
            for (int j = mTableData.get(1).size() - 1; j > 1; j--) {
                boolean isSame = true;

                TableItemBean bean = mTableData.get(1).get(j);
                // Only rows of plain cells are compared across the car columns from index 2 on;
                // rows of any other type are never removed, because the removal below is also
                // gated on the cell type.
                if (SeriesPropertiesBean.TABLE_TYPE_CELL == bean.getTableType()) {
                    for (int k = 2; k < mTableData.size(); k++) {
                        // A single differing car is enough to keep the row. With only one car
                        // column beyond index 1 the inner loop never runs, so every cell row
                        // counts as identical.
                        if (!StringUtils.equals(bean.getContent(), mTableData.get(k).get(j).getContent())) {
                            isSame = false;
                            break;
                        }
                    }
                }

                if (isSame) {
                    // The row is removed from every column, the label column included, so all
                    // columns keep the same length that getRowCount and getHeight read from column
                    // 0.
                    for (int k = 0; k < mTableData.size(); k++) {
                        if (SeriesPropertiesBean.TABLE_TYPE_CELL == bean.getTableType()) {
                            mTableData.get(k).remove(j);
                        }
                    }
                }
            }
        } else {
            // Rebuilds mTableData as a fresh copy of the snapshot, which also brings back any car
            // columns closed while hidden.
            mTableData.clear();
            for (int i = 0; i < mOriginalTableData.size(); i++) {
                ArrayList<TableItemBean> tColumnsData = new ArrayList<TableItemBean>();
                for (int j = 0; j < mOriginalTableData.get(i).size(); j++) {
                    TableItemBean data = new SeriesPropertiesBean().new TableItemBean();
                    data.setTableType(mOriginalTableData.get(i).get(j).getTableType());
                    data.setContent(mOriginalTableData.get(i).get(j).getContent());
                    data.setType(mOriginalTableData.get(i).get(j).getType());
                    tColumnsData.add(data);
                }
                mTableData.add(tColumnsData);
            }
        }

        // Flips the state after either branch; on notify, the top-left view redraws with the
        // matching label.
        isHidden = !isHidden;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the table's row and column numbers onto mTableData by adding one to each. As getWidth
     * and getHeight show, -1 marks the header row or column.
     */
    private class CarPropertiesTableAdapter extends BaseTableAdapter {

        @Override
        public int getRowCount() {
            // Subtracts the header row; for example, 41 entries in column 0 give 40 body rows.
            return mTableData != null && !mTableData.isEmpty() && mTableData.get(0) != null ? mTableData.get(0).size() - 1 : 0;
        }

        @Override
        public int getColumnCount() {
            // Subtracts the label column; for example, labels plus 3 cars give 3 columns.
            return mTableData != null ? mTableData.size() - 1 : 0;
        }

        @Override
        public View getView(int row, int column, View convertView, ViewGroup parent) {
            // Each call inflates a fresh layout for the cell's table type and does not reuse
            // convertView.
            TableItemBean bean = mTableData.get(column + 1).get(row + 1);
            switch (bean.getTableType()){
                case SeriesPropertiesBean.TABLE_TYPE_CATEGORY:
                    convertView = LayoutInflater.from(CarPropertiesActivity.this).inflate(
                            R.layout.activity_car_properties_table_category_view_layout,
                            parent, false);

                    if (StringUtils.isNotBlank(bean.getContent())) {
                        ((TextView) convertView.findViewById(R.id.content_tv)).setText(bean.getContent());
                    }
                    break;
                case SeriesPropertiesBean.TABLE_TYPE_CELL:
                    convertView = LayoutInflater.from(CarPropertiesActivity.this).inflate(
                            R.layout.activity_car_properties_table_cell_view_layout,
                            parent, false);

                    if (StringUtils.isNotBlank(bean.getContent())) {
                        ((TextView) convertView.findViewById(R.id.content_tv)).setText(bean.getContent());
                    }
                    break;
                case SeriesPropertiesBean.TABLE_TYPE_TOP:
                    convertView = LayoutInflater.from(CarPropertiesActivity.this).inflate(
                            R.layout.activity_car_properties_table_top_view_layout,
                            parent, false);

                    if (StringUtils.isNotBlank(bean.getContent())) {
                        ((TextView) convertView.findViewById(R.id.content_tv)).setText(bean.getContent());
                    }

                    View closeView = convertView.findViewById(R.id.close_view);
                    // Adapter column 0 is data column 1, the first car, which can never be closed.
                    if (column == 0) {
                        closeView.setVisibility(View.GONE);
                    } else {
                        // Stores the data index, which modelCloseFun uses to remove the column.
                        closeView.setTag(column + 1);
                        closeView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                modelCloseFun((Integer) v.getTag());
                            }
                        });
                        closeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case SeriesPropertiesBean.TABLE_TYPE_TOP_LEFT:
                    convertView = LayoutInflater.from(CarPropertiesActivity.this).inflate(
                            R.layout.activity_car_properties_table_top_left_view_layout,
                            parent, false);

                    final TextView hideTv = (TextView) convertView.findViewById(R.id.hide_tv);
                    if (isHidden) {
                        hideTv.setText("显示相同");
                        hideTv.setBackgroundResource(R.drawable.btn_blue_stroke_blue_corners_12dp);
                        hideTv.setTextColor(getResources().getColor(R.color.blue_color7));
                    } else {
                        hideTv.setText("隐藏相同");
                        hideTv.setBackgroundResource(R.drawable.btn_white_stroke_gray_corners_12dp);
                        hideTv.setTextColor(getResources().getColor(R.color.black_color_word2));
                    }
                    hideTv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(mTableData.size() > 2) {
                                hideFun();
                            }
                        }
                    });
                    // With only the labels and one car there is nothing to compare, so the button
                    // is disabled; the click handler checks the same size.
                    if (3 > mTableData.size()) {
                        hideTv.setEnabled(false);
                    } else {
                        hideTv.setEnabled(true);
                    }
                    break;
                case SeriesPropertiesBean.TABLE_TYPE_LEFT:
                    convertView = LayoutInflater.from(CarPropertiesActivity.this).inflate(
                            R.layout.activity_car_properties_table_left_view_layout,
                            parent, false);

                    if (StringUtils.isNotBlank(bean.getContent())) {
                        ((TextView) convertView.findViewById(R.id.content_tv)).setText(bean.getContent());
                    }
                    break;
            }

            return convertView;
        }

        @Override
        public int getWidth(int column) {

            // -1 is the fixed left label column; every car column shares one width.
            if (column == -1) {
                return getResources().getDimensionPixelOffset(R.dimen.properties_table_width_left);
            } else {
                return getResources().getDimensionPixelOffset(R.dimen.properties_table_width_cell);
            }
        }

        @Override
        public int getHeight(int row) {
            if (row == -1) {
                return getResources().getDimensionPixelOffset(R.dimen.properties_table_height_top);
            } else if(SeriesPropertiesBean.TABLE_TYPE_CATEGORY == mTableData.get(0).get(row + 1).getTableType()){
                return getResources().getDimensionPixelOffset(R.dimen.properties_table_height_category);
            } else {
                return getResources().getDimensionPixelOffset(R.dimen.properties_table_height_cell);
            }
        }

        @Override
        public int getItemViewType(int row, int column) {
            // Returns the raw table type, so each of the five layouts in getView is its own view
            // type.
            return mTableData.get(column + 1).get(row + 1).getTableType();
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }
    }
}
