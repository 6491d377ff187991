/*
 * Maps the series detail response: a series summary, a list of years, and models grouped by
 * volume. SeriesDataBean reshapes this for display. getYears puts a fixed '全部在售' entry at the
 * front of the year list. getModelsData flattens the volume groups into one model list and writes
 * each group's volume onto its models. Both methods change the parsed objects in place rather than
 * working on copies.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * 车系详情页面
 */
public class SeriesDetailBean extends BaseJsonBean {
    private SeriesDataBean data;

    public SeriesDataBean getData() {
        return data;
    }

    public class ModelDataBean {
        private String id;
        private String name;

        @SerializedName("guidance_price")
        private String guidancePrice;

        @SerializedName("dealer_price")
        private String dealerPrice;


        private String transmission;
        private String year;

        /**
         * getModelsData overwrites this with the volume of the enclosing ModelBean, so after that
         * call it holds the group value, not whatever was parsed per model.
         */
        private String volume;

        /**
         * Follow state is the only mutable part of a model: setFollow and setFollowId let the
         * in-memory copy change after parsing without a new request.
         */
        @SerializedName("is_follow")
        private boolean isFollow;

        @SerializedName("follow_id")
        private String followId;

        public String getVolume() {
            return volume;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getGuidancePrice() {
            return guidancePrice;
        }

        public String getDealerPrice() {
            return dealerPrice;
        }

        public String getTransmission() {
            return transmission;
        }

        public String getYear() {
            return year;
        }

        public boolean isFollow() {
            return isFollow;
        }

        public void setFollow(boolean follow) {
            isFollow = follow;
        }

        public String getFollowId() {
            return followId;
        }

        public void setFollowId(String followId) {
            this.followId = followId;
        }
    }


    /**
     * One group of models that share a single volume value; the group's volume is copied onto each
     * entry of list by getModelsData.
     */
    public class ModelBean {
        private ArrayList<ModelDataBean> list;
        private String volume;

        public String getVolume() {
            return volume;
        }

        public ArrayList<ModelDataBean> getList() {
            return list;
        }
    }

    public class SeriesBean {
        private String id;
        private String name;

        @SerializedName("series_pic")
        private String seriesPic;

        @SerializedName("guidance_price")
        private String guidancePrice;

        @SerializedName("total_follow")
        private int totalFollow;

        public int getTotalFollow() {
            return totalFollow;
        }

        /**
         * Lets the follower count be adjusted in memory after parsing.
         */
        public void setTotalFollow(int totalFollow) {
            this.totalFollow = totalFollow;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSeriesPic() {
            return seriesPic;
        }

        public String getGuidancePrice() {
            return guidancePrice;
        }
    }

    public class SeriesDataBean {
        private SeriesBean series;

        private ArrayList<String> years;

        private ArrayList<ModelBean> models;

        public SeriesBean getSeries() {
            return series;
        }

        /**
         * Changes the stored list rather than a copy. A null list becomes an empty one, and the
         * label goes in at index 0 unless it is already first. ["2020","2019"] becomes
         * ["全部在售","2020","2019"], a second call leaves it unchanged, and an empty list becomes
         * ["全部在售"].
         */
        public ArrayList<String> getYears() {
            if(years == null){
                years = new ArrayList<>();
            }
            if(years.size() > 0){
                // StringUtils.equals is null-safe, so a null first year just compares unequal and
                // the label is inserted in front of it.
                if(!StringUtils.equals("全部在售",years.get(0))) {
                    years.add(0, "全部在售");
                }
            }else{
                years.add(0, "全部在售");
            }

            return years;
        }

        public ArrayList<ModelBean> getModels() {
            return models;
        }

        /**
         * Builds a new flat list in group order but holds the same model objects, so later
         * setFollow calls on its items also change the grouped data. For groups {1.5L: [a, b]} and
         * {2.0T: [c]}, it returns [a, b, c], with a and b given 1.5L and c given 2.0T. A null
         * models list or a null group list is skipped, giving an empty result.
         */
        public ArrayList<ModelDataBean> getModelsData() {
            ArrayList<ModelDataBean> modelListData = new ArrayList<ModelDataBean>();
            if (models != null) {
                for (int i = 0; i < models.size(); i++) {
                    if (models.get(i).getList() != null) {
                        for (int j = 0; j < models.get(i).getList().size(); j++) {
                            // Reading and writing the private volume fields directly compiles
                            // because both are inner classes of the same outer class.
                            models.get(i).getList().get(j).volume = models.get(i).volume;
                            modelListData.add(models.get(i).getList().get(j));
                        }
                    }
                }
            }

            return modelListData;
        }


    }

}
