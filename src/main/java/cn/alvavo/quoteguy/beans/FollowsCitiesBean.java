/*
 * Maps the cities offered for subscription: municipalities come as a flat city list, and provinces
 * are grouped under one alphabet character per group. getProvincesListData flattens those groups
 * into a single province list and copies each group's character onto its provinces as a string.
 * toCity turns a province into a CityBean that carries the same id and name.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * 订阅可选城市列表
 */
public class FollowsCitiesBean extends BaseJsonBean {

    private FollowsCitiesDataBean data;

    public FollowsCitiesDataBean getData() {
        return data;
    }

    public class FollowsCitiesDataBean {
        private ArrayList<CityBean> municipalities;
        private ArrayList<ProvincesBean> provinces;

        public ArrayList<CityBean> getMunicipalities() {
            return municipalities;
        }

        public ArrayList<ProvincesBean> getProvinces() {
            return provinces;
        }

        /**
         * Precondition: provinces and every group's province list must be non-null. The result
         * holds the same ProvinceBean objects in group order and then province order, with
         * alphabet overwritten. For example, group 'B' with two provinces yields two entries whose
         * getAlphabet() returns "B", because concatenating the char with "" makes a one-character
         * string.
         */
        public ArrayList<ProvinceBean> getProvincesListData(){
            ArrayList<ProvinceBean> temp = new ArrayList<ProvinceBean>();

            for(int i=0; i<provinces.size(); i++){
                for(int j=0; j<provinces.get(i).getProvince().size(); j++){
                    provinces.get(i).getProvince().get(j).alphabet = provinces.get(i).alphabet + "";
                    temp.add(provinces.get(i).getProvince().get(j));
                }

            }

            return temp;
        }

    }

    public class ProvincesBean {
        private char alphabet;
        private ArrayList<ProvinceBean> province;

        public char getAlphabet() {
            return alphabet;
        }

        public ArrayList<ProvinceBean> getProvince() {
            return province;
        }

    }

    public class ProvinceBean {
        private String id;
        private String name;
        private String alphabet;
        @SerializedName("is_municipality")
        private boolean isMunicipality;
        private ArrayList<CityBean> cities;

        public String getAlphabet() {
            return alphabet;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public ArrayList<CityBean> getCities() {
            return cities;
        }

        public boolean isMunicipality() {
            return isMunicipality;
        }

        public CityBean toCity(){
            CityBean bean = new CityBean();
            bean.setId(id);
            bean.setName(name);
            return bean;
        }

    }

}
