/*
 * Holds a city and an area as plain strings; both start as null and change only through the
 * setters.
 */
package com.bravivio.hzz.entity;

/**
 * 地址
 */
public class AddressEntity {

    /**
     * city : 深圳市
     * area : 南山区
     */

    private String city;
    private String area;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }
}
