/*
 * Read-only dealer record filled from JSON: order_range and d_address map to camelCase fields
 * through @SerializedName, and the other fields match their key names.
 */
package cn.alvavo.quoteguy.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 经销商信息
 */
public class DealerInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    @SerializedName("order_range")
    private String orderRange;
    private String address;
    /**
     * 与用户所在位置的距离描述，定位成功时显示
     */
    @SerializedName("d_address")
    private String dAddress;
    private String tel;
    /**
     * lat and lon stay 0.0 when the JSON omits them.
     */
    private double lat;
    private double lon;

    public String getName() {
        return name;
    }

    public String getOrderRange() {
        return orderRange;
    }

    public String getAddress() {
        return address;
    }

    public String getdAddress() {
        return dAddress;
    }

    public String getTel() {
        return tel;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
