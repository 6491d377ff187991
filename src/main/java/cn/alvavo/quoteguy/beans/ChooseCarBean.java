/*
 * Maps the home-page car picker response: a count, hot entries, hot brands, and a map of all
 * brands whose string keys each lead to a list. getBrandsListData flattens that map into one list
 * and stamps each brand with the first character of its key, which lets the flat list still be
 * grouped by that character. HotBean.isChecked has a setter, and BrandBean.key is written by the
 * flattening method. All other fields are only filled by parsing.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

/**
 * 首页选车接口
 */
public class ChooseCarBean extends BaseJsonBean {

    private ChooseCarDataBean data;

    public ChooseCarDataBean getData() {
        return data;
    }

    public class ChooseCarDataBean {

        private int cnt;
        private ArrayList<HotBean> hots;
        @SerializedName("hot_brands")
        private ArrayList<BrandBean> hotBrands;
        private Map<String,ArrayList<BrandBean>> brands;

        public int getCnt() {
            return cnt;
        }

        public ArrayList<HotBean> getHots() {
            return hots;
        }

        //热门品牌
        public ArrayList<BrandBean> getHotBrands() {
            return hotBrands;
        }

        //所有品牌
        public Map<String,ArrayList<BrandBean>> getBrands() {
            return brands;
        }

        /**
         * Precondition: brands must be non-null. Lists that are null or empty are skipped. The
         * output follows the key-set order of brands, and the map's own lists are added, so the
         * result and the map share the same BrandBean objects.
         */
        public ArrayList<BrandBean> getBrandsListData(){
            ArrayList<BrandBean> brandsList = new ArrayList<BrandBean>();
            for(String key : brands.keySet()){
                ArrayList<BrandBean> temp = brands.get(key);

                if(temp != null && !temp.isEmpty()){
                    // This writes into the brand objects held by the map. For example, key "A"
                    // makes every brand in that list return 'A' from getKey(). A key that is an
                    // empty string would throw StringIndexOutOfBoundsException at charAt(0).
                    for(int i=0; i<temp.size(); i++)
                        temp.get(i).key = key.charAt(0);
                    brandsList.addAll(temp);
                }

            }

            return brandsList;
        }

    }

    public class HotBean {

        private String name;
        private String type;
        private ArrayList<String> url;
        private boolean isChecked;

        public String getName() {
            return name;
        }

        public ArrayList<String> getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

    }

    public class BrandBean {

        private String ename;
        private String id;
        private String logo;
        private String name;
        private String url;
        private char key;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }

        public char getKey() {
            return key;
        }

        public String getEname() {
            return ename;
        }

        public String getUrl() {
            return url;
        }
    }

}
