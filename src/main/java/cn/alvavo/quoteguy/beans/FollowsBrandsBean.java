/*
 * Parsed response of brands grouped by first letter. getFollowsBrandsListData flattens the groups
 * into one list and writes each group's key onto its brands, so the flat list still carries its
 * grouping.
 */
package cn.alvavo.quoteguy.beans;

import java.util.ArrayList;

/**
 * 订阅筛选品牌(按首字母分组)
 */
public class FollowsBrandsBean extends BaseJsonBean {

    private ArrayList<FollowsBrandsDataBean> data;

    public ArrayList<FollowsBrandsDataBean> getData() {
        return data;
    }

    /**
     * 展开所有分组为一个列表，并把分组的字母写到每个品牌上
     */
    public ArrayList<BrandBean> getFollowsBrandsListData() {
        ArrayList<BrandBean> temp = new ArrayList<BrandBean>();
        // A null data list, or a group whose brands list is null, throws NullPointerException
        // here.
        for (int i = 0; i < data.size(); i++) {
            for (int j = 0; j < data.get(i).brands.size(); j++) {
                // Mutates the BrandBean objects held in data. Example: groups A:[x, y] and B:[z]
                // give [x, y, z] with keys A, A and B.
                data.get(i).brands.get(j).key = data.get(i).key;
                temp.add(data.get(i).brands.get(j));
            }
        }
        return temp;
    }

    public class FollowsBrandsDataBean {

        private String key;
        private ArrayList<BrandBean> brands;

        public String getKey() {
            return key;
        }

    }

    /**
     * key 不来自 JSON，由 getFollowsBrandsListData 设置
     */
    public class BrandBean {

        private String id;
        private String name;
        private String logo;
        private String key;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }

        public String getKey() {
            return key;
        }

    }

}
