/*
 * Gson-mapped response for the model browse statistics call. The status flag, error code and
 * message come from BaseJsonBean, and data holds the city, follow and model ids plus a dealer flag
 * read from is_dealer. Every field has a getter and none has a setter.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

/**
 * 车型浏览统计
 */
public class AddBrowseModelBean extends BaseJsonBean {

    private AddBrowseModelDataBean data;

    public AddBrowseModelDataBean getData() {
        return data;
    }

    public class AddBrowseModelDataBean {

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
