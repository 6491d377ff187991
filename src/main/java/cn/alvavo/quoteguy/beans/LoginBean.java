/*
 * Gson-mapped login response whose data object carries the user id, API token, city id and udid.
 * All four are read-only and can only be set by deserialization.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

public class LoginBean extends BaseJsonBean {
    private LoginDataBean data;

    public LoginDataBean getData() {
        return data;
    }

    public class LoginDataBean{
        private String id;

        /**
         * Only snake_case keys need SerializedName; id and udid bind because the field names match
         * the JSON keys exactly.
         */
        @SerializedName("api_token")
        private String apiToken;

        @SerializedName("city_id")
        private String cityId;

        private String udid;

        public String getApiToken() {
            return apiToken;
        }

        public String getCityId() {
            return cityId;
        }

        public String getUdid() {
            return udid;
        }

        public String getId() {
            return id;
        }

    }
}
