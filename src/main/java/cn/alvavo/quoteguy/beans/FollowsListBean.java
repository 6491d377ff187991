/*
 * Maps the subscription list response. data gives a count, a last_time string and the subscribed
 * models, each a FollowDataBean holding ids, names, an image URL, many price values, a city and
 * monthly price series. After parsing, callers can change followType and the city through setters.
 * The four monthly list getters create and keep an empty list when the field is missing, so
 * iterating them needs no null check. getCityInfo packages cityId and cityName into a new
 * CityBean.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * 订阅列表
 */
public class FollowsListBean extends BaseJsonBean {

    private FollowsListDataBean data;

    public FollowsListDataBean getData() {
        return data;
    }

    public class FollowsListDataBean {

        private int count;
        @SerializedName("last_time")
        private String lastTime;
        @SerializedName("model_list")
        private ArrayList<FollowDataBean> modelList;

        public String getLastTime() {
            return lastTime;
        }

        public int getCount() {
            return count;
        }

        public ArrayList<FollowDataBean> getModelList() {
            return modelList;
        }

    }

    public class FollowDataBean implements Serializable {

        /**
         * The explicit serialVersionUID must stay the same for instances serialized earlier to
         * load. Changing it makes Java deserialization of those instances fail with
         * InvalidClassException.
         */
        private static final long serialVersionUID = 4268836409174292986L;
        private String id;
        @SerializedName("follow_type")
        private int followType;
        @SerializedName("img_url")
        private String imgUrl;
        /**
         * dayPrice and lowestPrice are doubles, so a missing key reads as 0.0 rather than null.
         * Every other price here is a String and reads as null when absent.
         */
        @SerializedName("day_price")
        private double dayPrice;
        @SerializedName("lowest_price")
        private double lowestPrice;
        @SerializedName("series_id")
        private String seriesId;
        @SerializedName("series_name")
        private String seriesName;
        @SerializedName("series_price")
        private String seriesPrice;
        @SerializedName("model_name")
        private String modelName;
        @SerializedName("model_id")
        private String modelId;
        @SerializedName("attention_price")
        private String attentionPrice;
        @SerializedName("min_price")
        private String minPrice;
        @SerializedName("max_price")
        private String maxPrice;
        /**
         * The four sub price keys, including the _new variants, are separate JSON keys, each
         * stored as its own string with no conversion between them.
         */
        @SerializedName("sub_abs_price")
        private String subAbsPrice;
        @SerializedName("sub_price")
        private String subPrice;
        @SerializedName("sub_abs_price_new")
        private String subAbsPriceNew;
        @SerializedName("sub_price_new")
        private String subPriceNew;
        /**
         * A missing is_show_lowest_price key leaves this false.
         */
        @SerializedName("is_show_lowest_price")
        private boolean isShowLowestPrice;
        @SerializedName("model_price")
        private String modelPrice;
        @SerializedName("brand_id")
        private String brandId;
        @SerializedName("city_id")
        private String cityId;
        @SerializedName("city_name")
        private String cityName;
        @SerializedName("is_one_dealer")
        private boolean isOneDealer;
        @SerializedName("share_type")
        private String shareType;
        @SerializedName("month_day")
        private ArrayList<String> monthDay;
        /**
         * The two monthly price lists hold Float values filled from JSON numbers, while monthDay
         * and arrPrice hold strings.
         */
        @SerializedName("month_price")
        private ArrayList<Float> monthPrice;
        @SerializedName("month_lowest_price")
        private ArrayList<Float> monthLowestPrice;
        @SerializedName("arr_price")
        private ArrayList<String> arrPrice;


        public String getId() {
            return id;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public double getDayPrice() {
            return dayPrice;
        }

        public String getSeriesId() {
            return seriesId;
        }

        public String getSeriesName() {
            return seriesName;
        }

        public String getSeriesPrice() {
            return seriesPrice;
        }

        public String getModelName() {
            return modelName;
        }

        public String getModelId() {
            return modelId;
        }

        public String getAttentionPrice() {
            return attentionPrice;
        }

        public String getMinPrice() {
            return minPrice;
        }

        public String getMaxPrice() {
            return maxPrice;
        }

        public String getSubAbsPrice() {
            return subAbsPrice;
        }

        public String getSubPrice() {
            return subPrice;
        }

        public int getFollowType() {
            return followType;
        }

        public void setFollowType(int followType) {
            this.followType = followType;
        }

        public double getLowestPrice() {
            return lowestPrice;
        }

        public String getSubAbsPriceNew() {
            return subAbsPriceNew;
        }

        public String getSubPriceNew() {
            return subPriceNew;
        }

        public boolean isShowLowestPrice() {
            return isShowLowestPrice;
        }

        public String getModelPrice() {
            return modelPrice;
        }

        public String getBrandId() {
            return brandId;
        }

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }

        /**
         * setCityId and setCityName change what getCityInfo returns afterwards.
         */
        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public boolean isOneDealer() {
            return isOneDealer;
        }

        public String getShareType() {
            return shareType;
        }

        /**
         * This and the other three list getters replace a missing list with an empty one stored in
         * the field. Later calls therefore return the same instance, and anything added through it
         * stays on the bean.
         */
        public ArrayList<String> getMonthDay() {
            if(monthDay == null)
                monthDay = new ArrayList<String>();
            return monthDay;
        }

        public ArrayList<Float> getMonthPrice() {
            if(monthPrice == null)
                monthPrice = new ArrayList<Float>();
            return monthPrice;
        }

        public ArrayList<Float> getMonthLowestPrice() {
            if(monthLowestPrice == null)
                monthLowestPrice = new ArrayList<Float>();
            return monthLowestPrice;
        }

        public ArrayList<String> getArrPrice() {
            if(arrPrice == null)
                arrPrice = new ArrayList<String>();
            return arrPrice;
        }

        /**
         * Returns a new CityBean on each call. Id and name are copied only when at least one of
         * cityId or cityName is non-blank. For example, "" and " " leave the CityBean as
         * constructed, while id "12" with a null name copies both, so the name is null.
         */
        public CityBean getCityInfo(){
            CityBean city = new CityBean();
            if(StringUtils.isNotBlank(cityId) || StringUtils.isNotBlank(cityName)){
                city.setId(cityId);
                city.setName(cityName);
            }
            return city;
        }

    }

}
