/*
 * Copies six values from an AMap fix when it is constructed and has no setters. Later changes to
 * the fix do not reach it.
 */
package com.bravivio.base.map.entity;

import com.amap.api.location.AMapLocation;

/**
 * 选中的位置，作为JSON交给页面（键与getLocation相同）
 */
public class LocationEntity {

    private double latitude;
    private double longitude;
    private String address;
    private String province;
    private String city;
    /**
     * Filled from the fix's district.
     */
    private String area;

    /**
     * The location must not be null, because every getter is called on it.
     * BravivioMapSelAddressActivity builds one only from a non-null fix.
     */
    public LocationEntity(AMapLocation location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        address = location.getAddress();
        province = location.getProvince();
        city = location.getCity();
        area = location.getDistrict();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }
}
