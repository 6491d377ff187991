/*
 * Maps a series parameter response and turns it into a column-major grid for a comparison table.
 * propertyList gives the categories and their property keys, and cars gives one property map per
 * car model. getTableData builds the first column from the categories and keys, then one column
 * per car whose rows line up with that first column. The TABLE_TYPE constants mark each cell's
 * role so a renderer can tell headers, category rows and value cells apart.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 车系参数
 */

public class SeriesPropertiesBean extends BaseJsonBean {

    //左上角
    public static final int TABLE_TYPE_TOP_LEFT = 0;
    //种类
    public static final int TABLE_TYPE_CATEGORY = 1;
    //第一行
    public static final int TABLE_TYPE_TOP = 2;
    //第一列
    public static final int TABLE_TYPE_LEFT = 3;
    //单元格
    public static final int TABLE_TYPE_CELL = 4;

    private SeriesPropertiesDataBean data;

    public SeriesPropertiesDataBean getData() {
        return data;
    }

    /**
     * One grid cell. It is built by getTableData through the setters, not by Gson. tableType is
     * one of the TABLE_TYPE constants, type holds the property key for key rows, and content holds
     * the text.
     */
    public class TableItemBean{

        private int tableType;
        private String content;
        private String type;

        public int getTableType() {
            return tableType;
        }

        public String getContent() {
            return content;
        }

        public String getType() {
            return type;
        }

        public void setTableType(int tableType) {
            this.tableType = tableType;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
    public class SeriesPropertiesDataBean {
        @SerializedName("property_list")
        private ArrayList<PropertyBean> propertyList; //参数区域

        private ArrayList<CarPropertiesBean> cars; //车型列表

        public ArrayList<PropertyBean> getPropertyList() {
            return propertyList;
        }

        public ArrayList<CarPropertiesBean> getCars() {
            return cars;
        }

        /**
         * Returns a list of columns, each a list of cells, where index 0 is the header row.
         * propertyList, cars and every properties map must be non-null or this throws. For one
         * category A with keys {k1, k2} and one car, the left column is [TOP_LEFT, CATEGORY A,
         * LEFT k1, LEFT k2]. The car column is [TOP name, CATEGORY, CELL k1, CELL k2], so every
         * column has 1 + categories + keys cells.
         */
        public ArrayList<ArrayList<TableItemBean>> getTableData() {
            ArrayList<ArrayList<TableItemBean>> tableData = new ArrayList<>();
            tableData.clear();


            //第一列
            ArrayList<TableItemBean> leftColumnData = new ArrayList();
            // The top-left corner cell carries only its type, with no content.
            TableItemBean topLeftColumn = new TableItemBean();
            topLeftColumn.setTableType(TABLE_TYPE_TOP_LEFT);
            leftColumnData.add(topLeftColumn);

            for (int i = 0; i < propertyList.size(); i++) {
                PropertyBean bean = propertyList.get(i);
                TableItemBean categoryName = new TableItemBean();
                categoryName.setTableType(TABLE_TYPE_CATEGORY);
                categoryName.setContent(bean.getCategoryName());
                leftColumnData.add(categoryName);

                // Row order follows the map's iteration order. Car columns look values up by key
                // rather than by position, so they still line up with these rows.
                Iterator iter = bean.getProperties().keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    TableItemBean leftBean = new TableItemBean();
                    leftBean.setTableType(TABLE_TYPE_LEFT);
                    leftBean.setType(key);
                    // The left-column cell keeps both the key, in type, and the category's value
                    // for that key, in content; the car columns later match on type.
                    leftBean.setContent(bean.getProperties().get(key));
                    leftColumnData.add(leftBean);
                }
            }
            tableData.add(leftColumnData);

            //然后遍历车型加在每一列上，车型的顺序是 propertyList中位置，每个车型的property中的属性区域key的位置
            for (int i = 0; i < cars.size(); i++) {
                ArrayList<TableItemBean> columnData = new ArrayList();
                CarPropertiesBean bean = cars.get(i);

                //第一行需要加车名，然后根据第一列每一个item决定后面每一列的type
                TableItemBean topCarNameBean = new TableItemBean();
                topCarNameBean.setTableType(TABLE_TYPE_TOP);
                topCarNameBean.setContent(bean.getName());
                columnData.add(topCarNameBean);

                // Starts at 1 to skip the top-left cell, because the car name already fills index
                // 0 of this column.
                for (int j = 1; j < leftColumnData.size(); j++) {
                    TableItemBean columnItemData = new TableItemBean();
                    // Category rows in car columns get only the type and no content, so the
                    // category name shows only in the first column.
                    if (TABLE_TYPE_CATEGORY == leftColumnData.get(j).getTableType()) {
                        columnItemData.setTableType(TABLE_TYPE_CATEGORY);
                    }
                    if (TABLE_TYPE_LEFT == leftColumnData.get(j).getTableType()) {
                        columnItemData.setTableType(TABLE_TYPE_CELL);
                        columnItemData.setType(leftColumnData.get(j).getType());
                        // If a car's map has no entry for the key, the map returns null and the
                        // cell's content stays null.
                        columnItemData.setContent(bean.getProperties().get(leftColumnData.get(j).getType()));
                    }
                    columnData.add(columnItemData);
                }
                tableData.add(columnData);
            }

            return tableData;
        }

    }

    public class PropertyBean {
        @SerializedName("category_name")
        private String categoryName;
        /**
         * Property keys mapped to the values shown in the first column; the keys are shared with
         * CarPropertiesBean.properties.
         */
        private Map<String, String> properties;

        public String getCategoryName() {
            return categoryName;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }

    public class CarPropertiesBean {
        private String id;
        private String name;

        @SerializedName("series_name")
        private String seriesName;

        private String year;
        private String price;

        /**
         * Values for this car, keyed by the same property keys as PropertyBean.properties;
         * getTableData reads them by key.
         */
        private Map<String, String> properties;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSeriesName() {
            return seriesName;
        }

        public String getYear() {
            return year;
        }

        public String getPrice() {
            return price;
        }

        public Map<String, String> getProperties() {
            return properties;
        }

    }


}
