/*
 * Holds one recruiter record parsed from JSON by Gson. Numeric codes such as recruiterRole and
 * recruiterSex are stored beside their text forms recruiterRoleStr and recruiterSexStr.
 * objectFromData parses one object and arrayRecruiterEntityFromData parses a JSON array. Every
 * getter and setter here reads or writes its field unchanged, with no conversion or prefixing.
 */
package com.bravivio.hzz.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RecruiterEntity {

    /**
     * recruiterId : 1
     * recruiterRoleStr : 前台
     * addressId : 1
     * recruiterDateTime : null
     * recruiterRole : 2
     * companyId : 0
     * recruiterSexStr : 女士
     * recruiterSex : 2
     * pushPercent : 0
     */

    private int recruiterId;
    private String recruiterPassword;
    private String recruiterPhone;
    private String recruiterRoleStr;
    private int addressId;
    private String recruiterDateTime;
    /**
     * The code and its text form are separate fields. Setting recruiterRole does not touch
     * recruiterRoleStr, so both must be set together to stay consistent. The same holds for
     * recruiterSex and recruiterSexStr.
     */
    private int recruiterRole;
    private int companyId;
    /**
     * Unlike the head image in UserEntity, getRecruiterHeadImg returns this path exactly as
     * stored, with no ServerRequest.mainUrl prefix.
     */
    private String recruiterHeadImg;
    private String recruiterSexStr;
    private String recruiterNickName;
    private int recruiterSex;
    /**
     * An int, so a fractional JSON number here makes Gson throw rather than truncate.
     */
    private int pushPercent;

    /**
     * Gson fills the fields by name through reflection. Missing keys leave ints at 0 and strings
     * at null, and a null or empty input gives null.
     */
    public static RecruiterEntity objectFromData(String str) {

        return new Gson().fromJson(str, RecruiterEntity.class);
    }

    public static List<RecruiterEntity> arrayRecruiterEntityFromData(String str) {

        // The TypeToken subclass preserves ArrayList<RecruiterEntity> past erasure so Gson creates
        // RecruiterEntity elements. Input that is not a JSON array makes it throw.
        Type listType = new TypeToken<ArrayList<RecruiterEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }

    public int getRecruiterId() {
        return recruiterId;
    }

    public void setRecruiterId(int recruiterId) {
        this.recruiterId = recruiterId;
    }

    public String getRecruiterPassword() {
        return recruiterPassword;
    }

    public void setRecruiterPassword(String recruiterPassword) {
        this.recruiterPassword = recruiterPassword;
    }

    public String getRecruiterPhone() {
        return recruiterPhone;
    }

    public void setRecruiterPhone(String recruiterPhone) {
        this.recruiterPhone = recruiterPhone;
    }

    public String getRecruiterRoleStr() {
        return recruiterRoleStr;
    }

    public void setRecruiterRoleStr(String recruiterRoleStr) {
        this.recruiterRoleStr = recruiterRoleStr;
    }

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public String getRecruiterDateTime() {
        return recruiterDateTime;
    }

    public void setRecruiterDateTime(String recruiterDateTime) {
        this.recruiterDateTime = recruiterDateTime;
    }

    public int getRecruiterRole() {
        return recruiterRole;
    }

    public void setRecruiterRole(int recruiterRole) {
        this.recruiterRole = recruiterRole;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getRecruiterHeadImg() {
        return recruiterHeadImg;
    }

    public void setRecruiterHeadImg(String recruiterHeadImg) {
        this.recruiterHeadImg = recruiterHeadImg;
    }

    public String getRecruiterSexStr() {
        return recruiterSexStr;
    }

    public void setRecruiterSexStr(String recruiterSexStr) {
        this.recruiterSexStr = recruiterSexStr;
    }

    public String getRecruiterNickName() {
        return recruiterNickName;
    }

    public void setRecruiterNickName(String recruiterNickName) {
        this.recruiterNickName = recruiterNickName;
    }

    public int getRecruiterSex() {
        return recruiterSex;
    }

    public void setRecruiterSex(int recruiterSex) {
        this.recruiterSex = recruiterSex;
    }

    public int getPushPercent() {
        return pushPercent;
    }

    public void setPushPercent(int pushPercent) {
        this.pushPercent = pushPercent;
    }
}
