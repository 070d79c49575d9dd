/*
 * Holds one banner record parsed from JSON with Gson, either singly through objectFromData or as a
 * list through arrayBannerEntityFromData, and exposes each field through getters and setters. Only
 * getBannerImage changes what it returns, prefixing ServerRequest.mainUrl to paths that are not
 * http or https links, while the stored field stays raw.
 */
package com.bravivio.hzz.entity;

import com.bravivio.hzz.server.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BannerEntity {

    /**
     * bannerImage :
     * bannerId : 0
     * bannerUrl :
     * bannerDateTime : null
     */

    private String bannerImage;
    private int bannerId;
    private String bannerUrl;
    private String bannerDateTime;
    private int bannerIndex;

    /**
     * Gson fills the fields by name through reflection, not through the setters, so each JSON key
     * must match a field name exactly, and keys missing from the input leave 0 or null.
     */
    public static BannerEntity objectFromData(String str) {

        return new Gson().fromJson(str, BannerEntity.class);
    }

    public static List<BannerEntity> arrayBannerEntityFromData(String str) {

        // The anonymous TypeToken subclass keeps the element type after erasure, so Gson builds
        // BannerEntity items rather than generic maps.
        Type listType = new TypeToken<ArrayList<BannerEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public String getBannerImage() {
        // A missing image stays null. A relative path like "img/a.png" becomes
        // ServerRequest.mainUrl + "img/a.png", and no slash is added between the two.
        if (bannerImage == null || bannerImage.startsWith("http://") || bannerImage.startsWith("https://")) {
            return bannerImage;
        } else {
            // An empty string also takes this branch, so "" yields ServerRequest.mainUrl on its
            // own.
            return ServerRequest.mainUrl + bannerImage;
        }
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    public int getBannerId() {
        return bannerId;
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getBannerDateTime() {
        return bannerDateTime;
    }

    public void setBannerDateTime(String bannerDateTime) {
        this.bannerDateTime = bannerDateTime;
    }

    public int getBannerIndex() {
        return bannerIndex;
    }

    public void setBannerIndex(int bannerIndex) {
        this.bannerIndex = bannerIndex;
    }
}
