/*
 * Gson-mapped response for one dealer store: its contact details, coordinates, free-text content
 * and a list of recommended entries. Gson fills every field from the JSON, and callers only read
 * them through getters, since there are no setters.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 车型推荐的门店
 */
public class GetModelDealerBean extends BaseJsonBean{

    private GetModelDealerDataBean data;

    public GetModelDealerDataBean getData() {
        return data;
    }

    public class GetModelDealerDataBean {

        private String id;
        private String name;
        private String tel;
        private String address;
        /**
         * lon and lat are parsed as doubles and stay 0.0 when the JSON omits them, so callers
         * cannot tell a missing coordinate from a real zero.
         */
        private double lon;
        private double lat;
        private String content;
        /**
         * Null when the JSON has no recommends array, so check before iterating.
         */
        private ArrayList<RecommendData> recommends;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTel() {
            return tel;
        }

        public String getAddress() {
            return address;
        }

        public double getLon() {
            return lon;
        }

        public double getLat() {
            return lat;
        }

        public String getContent() {
            return content;
        }

        public ArrayList<RecommendData> getRecommends() {
            return recommends;
        }

    }

    public class RecommendData{

        private String id;
        private String name;
        /**
         * is_capital arrives as an int rather than a boolean, and getIsCapital returns that raw
         * number without turning it into a flag.
         */
        @SerializedName("is_capital")
        private int isCapital;
        /**
         * distance is kept as the string the server sent; no number is parsed or unit applied
         * here.
         */
        private String distance;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getIsCapital() {
            return isCapital;
        }

        public String getDistance() {
            return distance;
        }

    }

}
