/*
 * Serializable city record with an id and a name, both null until set; AppApplication keeps one as
 * the current city.
 */
package cn.alvavo.quoteguy.beans;

import java.io.Serializable;

/**
 * 城市
 */
public class CityBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String name;

    public CityBean() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
