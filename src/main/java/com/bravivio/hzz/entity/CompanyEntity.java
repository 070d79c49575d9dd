/*
 * Holds one company record read from JSON by Gson, including a list of image paths and a list of
 * AddressEntity objects, with a getter and setter for each field. objectFromData parses a single
 * JSON object and arrayCompanyEntityFromData parses a JSON array of them. getCompanyLogo is the
 * only getter that rewrites its value, turning relative logo paths into links under
 * ServerRequest.mainUrl. setCountPraise returns the entity so calls can be chained, while the
 * other setters return nothing.
 */
package com.bravivio.hzz.entity;

import com.bravivio.hzz.server.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CompanyEntity {


    /**
     * companyDetails : null
     * companyResetType : 1
     * companyResetTypeStr : 大公司
     * companyOnyCode : no001
     * companyId : 1
     * companyDateTime : 2018-10-26T15:45:43.000+0000
     * companyWorkTime : null
     * companyLink : null
     * companyImages : null
     * companyIndustry : 贸易
     * countJob : 4
     */

    private String companyDetails;
    private String companyLogo;
    private String companyName;
    private int companyResetType;
    private String companyResetTypeStr;
    /**
     * Gson matches on the field name, so the JSON key must be spelled companyOnyCode for this to
     * be filled.
     */
    private String companyOnyCode;
    private int companyId;
    private String companyDateTime;
    private String companyWorkTime;
    private String companyLink;
    private String companyIndustry;
    private int countJob;
    private int countPraise;
    private int companyPerson;
    /**
     * Filled from a JSON array of strings. A JSON null or a missing key leaves it null rather than
     * an empty list.
     */
    private List<String> companyImages;
    /**
     * Each array element is parsed into an AddressEntity in the same Gson pass. If the key is
     * absent the field stays null.
     */
    private List<AddressEntity> address;

    /**
     * Gson sets fields directly by name and bypasses the setters. Int fields missing from the JSON
     * stay 0, and strings and lists stay null.
     */
    public static CompanyEntity objectFromData(String str) {

        return new Gson().fromJson(str, CompanyEntity.class);
    }

    public static List<CompanyEntity> arrayCompanyEntityFromData(String str) {

        // The TypeToken subclass carries ArrayList<CompanyEntity> past erasure, so each element
        // becomes a CompanyEntity. Input that is not a JSON array makes Gson throw.
        Type listType = new TypeToken<ArrayList<CompanyEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }


    public String getCompanyDetails() {
        return companyDetails;
    }

    public void setCompanyDetails(String companyDetails) {
        this.companyDetails = companyDetails;
    }

    public String getCompanyLogo() {
        if (StringUtils.isNotEmpty(companyLogo)) {
            if (companyLogo.startsWith("http://") || companyLogo.startsWith("https://")) {
                return companyLogo;
            } else {
                return ServerRequest.mainUrl + companyLogo;
            }
        }
        return null;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getCompanyResetType() {
        return companyResetType;
    }

    public void setCompanyResetType(int companyResetType) {
        this.companyResetType = companyResetType;
    }

    public String getCompanyResetTypeStr() {
        return companyResetTypeStr;
    }

    public void setCompanyResetTypeStr(String companyResetTypeStr) {
        this.companyResetTypeStr = companyResetTypeStr;
    }

    public String getCompanyOnyCode() {
        return companyOnyCode;
    }

    public void setCompanyOnyCode(String companyOnyCode) {
        this.companyOnyCode = companyOnyCode;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getCompanyDateTime() {
        return companyDateTime;
    }

    public void setCompanyDateTime(String companyDateTime) {
        this.companyDateTime = companyDateTime;
    }

    public String getCompanyWorkTime() {
        return companyWorkTime;
    }

    public void setCompanyWorkTime(String companyWorkTime) {
        this.companyWorkTime = companyWorkTime;
    }

    public String getCompanyLink() {
        return companyLink;
    }

    public void setCompanyLink(String companyLink) {
        this.companyLink = companyLink;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show in this entity. Its entries
     * are not prefixed with ServerRequest.mainUrl the way the logo is.
     */
    public List<String> getCompanyImages() {
        return companyImages;
    }

    public void setCompanyImages(List<String> companyImages) {
        this.companyImages = companyImages;
    }

    public String getCompanyIndustry() {
        return companyIndustry;
    }

    public void setCompanyIndustry(String companyIndustry) {
        this.companyIndustry = companyIndustry;
    }

    public int getCountJob() {
        return countJob;
    }

    public void setCountJob(int countJob) {
        this.countJob = countJob;
    }

    public List<AddressEntity> getAddress() {
        return address;
    }

    public void setAddress(List<AddressEntity> address) {
        this.address = address;
    }

    public int getCompanyPerson() {
        return companyPerson;
    }

    public void setCompanyPerson(int companyPerson) {
        this.companyPerson = companyPerson;
    }

    public int getCountPraise() {
        return countPraise;
    }

    /**
     * Returns this so a caller can chain further calls after setting the count.
     */
    public CompanyEntity setCountPraise(int countPraise) {
        this.countPraise = countPraise;
        return this;
    }
}
