/*
 * Maps a filtered search result: data carries the total page count, the matched series and the
 * conditions the server reports as applied. SeriesBean.isStar is the only field with a setter, so
 * it is the only value meant to change after parsing. min_price and max_price arrive as strings,
 * so any arithmetic on them needs parsing first.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 搜索结果
 */
public class ChooseCarConditionResultBean extends BaseJsonBean {

    private ChooseCarConditionResultDataBean data;

    public ChooseCarConditionResultDataBean getData() {
        return data;
    }

    public class ChooseCarConditionResultDataBean {

        private int pages;
        private ArrayList<SeriesBean> series;
        private ArrayList<FindConditionBean> findConditions;

        //总页数
        public int getPages() {
            return pages;
        }

        //筛选结果list
        public ArrayList<SeriesBean> getSeries() {
            return series;
        }

        //已选条件
        public ArrayList<FindConditionBean> getFindConditions() {
            return findConditions;
        }

    }

    public class FindConditionBean {

        private String id;
        private String name;
        private String type;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

    }

    public class SeriesBean {

        @SerializedName("series_id")
        private String seriesId;
        private String name;
        private String pic;
        private String url;
        @SerializedName("min_price")
        private String minPrice;
        @SerializedName("max_price")
        private String maxPrice;
        /**
         * Without an annotation, this is read from a JSON key named isStar if present. Otherwise
         * it starts false until setStar is called.
         */
        private boolean isStar;

        public String getSeriesId() {
            return seriesId;
        }

        public String getName() {
            return name;
        }

        public String getPic() {
            return pic;
        }

        public String getUrl() {
            return url;
        }

        public String getMinPrice() {
            return minPrice;
        }

        public String getMaxPrice() {
            return maxPrice;
        }

        public boolean isStar() {
            return isStar;
        }

        public void setStar(boolean isStar) {
            this.isStar = isStar;
        }

    }

}
