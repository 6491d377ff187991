/*
 * Response whose data gives a city id and a province id as strings, read from the city_id and
 * province_id keys, alongside the inherited status fields.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

public class GetCityBean extends BaseJsonBean {

    private GetCityDataBean data;

    public GetCityDataBean getData() {
        return data;
    }

    public class GetCityDataBean {

        @SerializedName("city_id")
        private String cityId;
        @SerializedName("province_id")
        private String provinceId;

        public String getCityId() {
            return cityId;
        }

        public String getProvinceId() {
            return provinceId;
        }

    }

}
