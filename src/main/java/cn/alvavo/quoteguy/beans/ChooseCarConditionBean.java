/*
 * Maps the car-filter conditions response. list holds one group per condition type, each with an
 * id-to-name map, and init holds low and heigh integers, a car_result count and type_list, the ids
 * already chosen per type. getConditionsData turns each group into a ConditionsDataBean with one
 * unchecked ConditionBean per map entry. It then walks type_list and checks every condition whose
 * group type equals a type_list key and whose id appears in that key's id list. The returned
 * objects are all new, so calling setChecked on them leaves list and init as parsed.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * type：1:车系条件 2:价格 3:排量 4:座位数 5:车体尺寸  6:车体结构    7:厂商指导价 8:车身颜色  9:品牌 10:变速箱 11:车型
 */
public class ChooseCarConditionBean extends BaseJsonBean {

    private ChooseCarConditionDataBean data;

    public ChooseCarConditionDataBean getData() {
        return data;
    }

    public class ChooseCarConditionDataBean {

        private ArrayList<ConditionDataBean> list;
        private initBean init;

        public ArrayList<ConditionDataBean> getList() {
            return list;
        }

        public initBean getInit() {
            return init;
        }

        //组装条件列表，并按init中的type_list标记已选条件
        public ArrayList<ConditionsDataBean> getConditionsData(){
            ArrayList<ConditionsDataBean> listData = new ArrayList<ConditionsDataBean>();

            // A null list gives an empty result rather than null. The init pass then has no groups
            // to match.
            if(list != null){
                for(int i=0; i<list.size(); i++){
                    ConditionsDataBean data = new ConditionsDataBean();
                    ConditionDataBean bean = list.get(i);
                    data.typeName = bean.name;
                    data.type = bean.type;

                    ArrayList<ConditionBean> tempList = new ArrayList<ConditionBean>();
                    // Precondition: each group's data map must be non-null. The map key becomes
                    // the condition id and the value becomes its display name, in the map's
                    // key-set order. Each condition also copies its group's type.
                    for(String key : bean.data.keySet()){
                        ConditionBean temp = new ConditionBean();
                        temp.id = key;
                        temp.name = bean.data.get(key);
                        temp.type = bean.type;
                        temp.isChecked = false;
                        tempList.add(temp);
                    }

                    data.conditions = tempList;
                    listData.add(data);
                }
            }

            // Each type_list element maps a type string to chosen ids. For example,
            // [{"2":["5","7"]}] checks the conditions with ids "5" and "7" inside the group whose
            // type is "2". Keys with no matching group and ids with no matching condition are
            // ignored.
            if(init != null && init.typeList != null && !init.typeList.isEmpty()){
                for(int i=0; i<init.typeList.size(); i++){
                    Map<String,ArrayList<String>> typeList = init.typeList.get(i);

                    for(String key : typeList.keySet()){
                        // Cloning before removeAll leaves init's own list untouched. removeAll
                        // with a singleton null drops every null entry, not just the first. A key
                        // whose value is null would throw at get(key).clone().
                        ArrayList<String> idList = (ArrayList<String>) typeList.get(key).clone();
                        idList.removeAll(Collections.singleton(null));

                        if(idList != null){
                            for(int j=0; j<idList.size(); j++){
                                if(listData != null){
                                    for(int k=0; k<listData.size(); k++){
                                        // StringUtils.equals accepts null on either side, so a
                                        // group with a null type or a condition with a null id
                                        // does not throw here.
                                        if(StringUtils.equals(listData.get(k).type,key) && listData.get(k).conditions != null){
                                            for(int l=0; l<listData.get(k).conditions.size(); l++){
                                                // Conditions are only ever set to checked here and
                                                // never cleared, so a duplicated id in type_list has
                                                // no extra effect.
                                                if(StringUtils.equals(listData.get(k).conditions.get(l).id,idList.get(j)))
                                                    listData.get(k).conditions.get(l).isChecked = true;
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }

                }
            }

            return listData;
        }

    }

    public class ConditionsDataBean{
        private String type;
        private String typeName;
        private ArrayList<ConditionBean> conditions;

        public String getTypeName() {
            return typeName;
        }

        public String getType() {
            return type;
        }

        public ArrayList<ConditionBean> getConditions() {
            return conditions;
        }

    }

    public class initBean {

        private int low;
        /**
         * The JSON key is spelled heigh. The annotation must keep that spelling or this field
         * stays 0.
         */
        @SerializedName("heigh")
        private int height;
        @SerializedName("car_result")
        private int carResult;
        @SerializedName("type_list")
        private ArrayList<Map<String,ArrayList<String>>> typeList;

        public int getLow() {
            return low;
        }

        public int getHeight() {
            return height;
        }

        public int getCarResult() {
            return carResult;
        }

        public ArrayList<Map<String, ArrayList<String>>> getTypeList() {
            return typeList;
        }

    }

    public class ConditionDataBean {

        private String name;
        private Map<String,String> data;
        private String type;

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Map<String,String> getData() {
            return data;
        }

    }

    public class ConditionBean{

        private String id;
        private String name;
        private String type;
        /**
         * Not given a JSON name. getConditionsData sets it from type_list, and afterwards only
         * setChecked changes it.
         */
        private boolean isChecked;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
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

}
