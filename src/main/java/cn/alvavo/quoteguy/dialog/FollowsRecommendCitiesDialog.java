/*
 * A modal dialog that lets the user pick from one to three cities out of a caller-supplied list.
 * CheckBoxes in the layout tagged "0", "1", … are bound to list entries by index. Checked cities
 * are tracked in a map keyed by city id. Confirm requires at least one choice, sorts the choices
 * by id string and passes them to the confirm listener. Close notifies the cancel listener. Back
 * and outside touches do not dismiss it.
 */
package cn.alvavo.quoteguy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 跟随推荐的城市选择框
 */
public class FollowsRecommendCitiesDialog extends Dialog {

    private Context mContext;
    private View mConfirmTV, mCloseView;
    private ArrayList<CityBean> mData = new ArrayList<>();
    /**
     * Checked cities keyed by id; the check listener keeps it at no more than three entries.
     */
    private HashMap<String, CityBean> mCheckedHm = new HashMap<>();
    private OnConfirmClickListener mConfirmListener;
    private OnCancelClickListener mCancelListener;
    private TextView mContentTV;
    private String mContent;

    /**
     * @param context         上下文
     * @param data            城市列表
     * @param content         提示文本内容
     * @param confirmListener 确定事件回调
     * @param cancelListener  关闭回调
     */
    public FollowsRecommendCitiesDialog(Context context, ArrayList<CityBean> data, String content, OnConfirmClickListener confirmListener, OnCancelClickListener cancelListener) {
        super(context, R.style.cornersDialog);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mContext = context;
        mConfirmListener = confirmListener;
        mCancelListener = cancelListener;
        mContent = content;
        mData.clear();
        // With null data the empty list is kept; otherwise the caller's list object itself is
        // used.
        if (data != null) {
            mData = data;
        }
        mCheckedHm.clear();
        // Must run last, because initView reads mContent and mData.
        initView(R.layout.dialog_follows_recommend_cities_layout);
    }

    private void initView(int layout) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);

        mConfirmTV = view.findViewById(R.id.confirm_tv);
        mConfirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        mCloseView = view.findViewById(R.id.close_view);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCancelListener != null) {
                    mCancelListener.onCancelClickListener();
                }
                dismiss();
            }
        });

        mContentTV = view.findViewById(R.id.content_tv);
        if (StringUtils.isNotBlank(mContent)) {
            mContentTV.setText(mContent);
            mContentTV.setVisibility(View.VISIBLE);
        } else {
            mContentTV.setVisibility(View.GONE);
        }

        // 布局中的 CheckBox 以序号作为 tag，逐个对应城市
        if (mData != null && !mData.isEmpty()) {
            for (int i = 0; i < mData.size(); i++) {
                // The layout must hold one CheckBox tagged with each index, e.g. index 2 looks up
                // tag "2".
                CheckBox cb = (CheckBox) view.findViewWithTag(i + "");
                cb.setText(mData.get(i).getName());
                // The tag is swapped for the CityBean so the listener can reach the city, which
                // means a second index lookup would no longer find this box.
                cb.setTag(mData.get(i));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        CityBean bean = (CityBean) compoundButton.getTag();
                        if (isChecked) {
                            // When three are already checked, a fourth check shows the toast.
                            // Unchecking it re-enters this listener with isChecked false, and that
                            // remove finds no entry for the id.
                            if (mCheckedHm.size() < 3 && !mCheckedHm.containsKey(bean.getId() + "")) {
                                mCheckedHm.put(bean.getId(), bean);
                            } else {
                                AppUtils.showToast(mContext, "最多选择三个城市");
                                compoundButton.setChecked(false);
                            }
                        } else {
                            mCheckedHm.remove(bean.getId());
                        }
                    }
                });
                // Only boxes matched to a list entry are made visible; the rest keep the layout's
                // visibility.
                cb.setVisibility(View.VISIBLE);
            }
        }

        setContentView(view);
    }

    //提交
    private void submit() {
        if (!mCheckedHm.isEmpty()) {
            Set<String> set = mCheckedHm.keySet();
            Object[] sortArr = set.toArray();
            // Ids are sorted as strings, so "10", "9", "2" become "10", "2", "9".
            Arrays.sort(sortArr);
            ArrayList<CityBean> data = new ArrayList<>();
            //排序
            for (Object key : sortArr) {
                data.add(mCheckedHm.get(key));
            }

            if (mConfirmListener != null) {
                mConfirmListener.onConfirmClickListener(data);
            }
            // The listener runs before the dialog closes.
            dismiss();
        } else {
            // With nothing checked, the dialog stays open and a toast asks for at least one city.
            AppUtils.showToast(mContext, "至少选择一个城市");
        }
    }

    public interface OnConfirmClickListener {
        void onConfirmClickListener(ArrayList<CityBean> data);
    }

    public interface OnCancelClickListener {
        void onCancelClickListener();
    }
}
