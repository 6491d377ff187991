/*
 * Maps the models offered for subscription under one series: models groups FollowsModelBean lists
 * by year, and series gives the series id. getFollowsModelsListData flattens the groups and writes
 * each group's year and the series id onto every model in it. Each flattened model then carries
 * both values without its group. FollowsModelBean is Serializable.
 */
package cn.alvavo.quoteguy.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 订阅筛选车型
 */
public class FollowsModelsBean extends BaseJsonBean {

    private FollowsModelsDataBean data;

    public FollowsModelsDataBean getData() {
        return data;
    }

    public class FollowsModelsDataBean {

        private FollowsSeriesBean series;
        private ArrayList<FollowsModelsListBean> models;

        public FollowsSeriesBean getSeries() {
            return series;
        }

        public ArrayList<FollowsModelsListBean> getModels() {
            return models;
        }

        /**
         * Precondition: series, models and every group's list must be non-null. The result holds
         * the same model objects, changed in place, in group order. For example, a group with year
         * Y and two models yields two entries, both with getYear() equal to Y and getSeries()
         * equal to series.id.
         */
        public ArrayList<FollowsModelBean> getFollowsModelsListData(){
            ArrayList<FollowsModelBean> temp = new ArrayList<FollowsModelBean>();

            for(int i=0; i<models.size(); i++){
                for(int j=0; j<models.get(i).getList().size(); j++){
                    models.get(i).getList().get(j).year = models.get(i).year;
                    models.get(i).getList().get(j).series = series.id;
                    temp.add(models.get(i).getList().get(j));
                }

            }

            return temp;
        }

    }

    public class FollowsModelsListBean {

        private String year;
        private ArrayList<FollowsModelBean> list;

        public String getYear() {
            return year;
        }

        public ArrayList<FollowsModelBean> getList() {
            return list;
        }

    }

    public class FollowsModelBean implements Serializable {

        private static final long serialVersionUID = 4178158484006533782L;
        private String id;
        private String name;
        private String price;
        private String year;
        private String series;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getYear() {
            return year;
        }

        public String getSeries() {
            return series;
        }

    }

    /**
     * This nested type only holds an id and is distinct from the top-level FollowsSeriesBean.
     * Inside this file, the name refers to this nested one.
     */
    public class FollowsSeriesBean {

        private String id;

        public String getId() {
            return id;
        }

    }

}
