/*
 * Response carrying a list of DealerInfoBean entries plus the inherited status fields.
 */
package cn.alvavo.quoteguy.beans;

import java.util.ArrayList;

/**
 * 获取城市经销商
 */
public class DealersInfoListBean extends BaseJsonBean {

    private ArrayList<DealerInfoBean> data;

    public ArrayList<DealerInfoBean> getData() {
        return data;
    }

}
