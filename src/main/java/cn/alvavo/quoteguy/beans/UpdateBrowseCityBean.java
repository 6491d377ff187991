/*
 * Maps the response to a browse-city update: dealer and merge flags plus a follows-list payload.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

/**
 * 更新城市数据
 */
public class UpdateBrowseCityBean extends BaseJsonBean {

    @SerializedName("is_dealer")
    private boolean isDealer;

    /**
     * Reuses the follows-list data type, so this payload parses exactly like that response's data.
     */
    private FollowsListBean.FollowsListDataBean data;

    @SerializedName("is_merge")
    private boolean isMerge;

    public FollowsListBean.FollowsListDataBean getData() {
        return data;
    }

    public boolean isMerge() {
        return isMerge;
    }

    public boolean isDealer() {
        return isDealer;
    }


}
