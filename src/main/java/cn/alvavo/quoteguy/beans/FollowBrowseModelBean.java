/*
 * Gson-mapped response for a model browse call. Its data holds city, follow and model ids and an
 * is_dealer flag, all read-only. It has the same fields and JSON keys as AddBrowseModelBean but is
 * a separate type, so an instance of one cannot be passed where the other is expected.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

/**
 * 车型浏览统计
 *
 */
public class FollowBrowseModelBean extends BaseJsonBean {

    private FollowBrowseModelDataBean data;

    public FollowBrowseModelDataBean getData() {
        return data;
    }

    public class FollowBrowseModelDataBean {

        @SerializedName("city_id")
        private String cityId;

        @SerializedName("follow_id")
        private String followId;

        @SerializedName("is_dealer")
        private boolean isDealer;

        @SerializedName("model_id")
        private String modelId;

        public String getModelId() {
            return modelId;
        }

        public String getCityId() {
            return cityId;
        }

        public String getFollowId() {
            return followId;
        }

        public boolean isDealer() {
            return isDealer;
        }

    }

}
