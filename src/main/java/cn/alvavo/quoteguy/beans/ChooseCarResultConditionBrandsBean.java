/*
 * Maps a brand list response whose brands map groups BrandBean lists under string keys.
 * getBrandsListData turns each map entry into a BrandsListDataBean that pairs the key with its
 * list, giving one section object per key. BrandBean adds a checked flag with a setter, which is
 * the only field changed after parsing.
 */
package cn.alvavo.quoteguy.beans;

import java.util.ArrayList;
import java.util.Map;

/**
 * 品牌列表
 */
public class ChooseCarResultConditionBrandsBean extends BaseJsonBean {

    private ChooseCarResultConditionBrandsDataBean data;

    public ChooseCarResultConditionBrandsDataBean getData() {
        return data;
    }

    public class ChooseCarResultConditionBrandsDataBean {

        private int cnt;
        private Map<String,ArrayList<BrandBean>> brands;

        public int getCnt() {
            return cnt;
        }

        public Map<String,ArrayList<BrandBean>> getBrands() {
            return brands;
        }

        /**
         * Sections follow the key-set order of brands, and a null map gives an empty list. Each
         * section holds the map's own list, so setChecked on a brand reached through a section is
         * also seen through getBrands(). A key mapped to null gives a section whose brands is
         * null.
         */
        public ArrayList<BrandsListDataBean> getBrandsListData(){
            ArrayList<BrandsListDataBean> list = new ArrayList<BrandsListDataBean>();

            if(brands != null){
                for(String key : brands.keySet()){
                    BrandsListDataBean bean = new BrandsListDataBean();
                    bean.key = key;
                    bean.brands = brands.get(key);
                    list.add(bean);
                }
            }

            return list;
        }

    }

    public class BrandsListDataBean{
        private String key;
        private ArrayList<BrandBean> brands;

        public String getKey() {
            return key;
        }

        public ArrayList<BrandBean> getBrands() {
            return brands;
        }

    }

    public class BrandBean {

        private String id;
        private String name;
        private String logo;
        private boolean isChecked;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isChecked) {
            this.isChecked = isChecked;
        }

    }

}
