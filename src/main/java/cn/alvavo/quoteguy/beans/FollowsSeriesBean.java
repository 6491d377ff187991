/*
 * Maps the series offered for subscription, grouped by brand: data is a list of groups, each with
 * a brand_name and its SeriesBean list. getFollowsSeriesListData flattens those groups into one
 * list and copies each group's brand name onto its series. SeriesBean is Serializable and has a
 * settable star flag.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 订阅筛选车系
 */
public class FollowsSeriesBean extends BaseJsonBean {

    private ArrayList<FollowsSeriesDataBean> data;

    public ArrayList<FollowsSeriesDataBean> getData() {
        return data;
    }

    /**
     * Precondition: data and each group's series list must be non-null. The result holds the same
     * SeriesBean objects in group order. For example, a group whose brand name is B with three
     * series yields three entries whose getBrandName() is B.
     */
    public ArrayList<SeriesBean> getFollowsSeriesListData(){
        ArrayList<SeriesBean> temp = new ArrayList<SeriesBean>();
        for(int i=0; i<data.size(); i++){
            for(int j=0; j<data.get(i).getSeries().size(); j++){
                data.get(i).getSeries().get(j).brandName = data.get(i).brandName;
                temp.add(data.get(i).getSeries().get(j));
            }
        }
        return temp;
    }

    public class FollowsSeriesDataBean {

        @SerializedName("brand_name")
        private String brandName;
        private ArrayList<SeriesBean> series;

        public String getBrandName() {
            return brandName;
        }

        public ArrayList<SeriesBean> getSeries() {
            return series;
        }

    }

    public class SeriesBean implements Serializable {

        private static final long serialVersionUID = 128908285091429681L;
        private String id;
        private String name;
        private String pic;
        private String price;
        private boolean isStar;
        private String brandName;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPic() {
            return pic;
        }

        public String getPrice() {
            return price;
        }

        public boolean isStar() {
            return isStar;
        }

        public void setStar(boolean isStar) {
            this.isStar = isStar;
        }

        public String getBrandName() {
            return brandName;
        }

    }

}
