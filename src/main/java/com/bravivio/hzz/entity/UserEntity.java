/*
 * Holds one user's profile and account values parsed from JSON by Gson. These cover identity and
 * contact fields, money values such as balance and integral as doubles, flags such as takeRed and
 * newUser, and media paths. objectFromData parses one object and arrayUserEntityFromData parses a
 * JSON array. getUserHeadImg is the only getter that alters its value, prefixing relative paths
 * with ServerRequest.mainUrl, while the rest return fields as stored. The setters for takeRed,
 * redMoney, newUser, userVideo and videoThumbUrl return the entity for chaining, and the others
 * return nothing.
 */
package com.bravivio.hzz.entity;

import com.bravivio.hzz.server.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户实体类
 */
public class UserEntity {


    /**
     * userFormal :
     * userFormalStr : null
     * userDetails : null
     * userId : 3
     * integral : 0.000
     * balance : 8130.000
     * userDateTime : null
     */

    private String birthDay;
    private String firstWorkDate;
    private int userSex;
    private String userPassword;
    private String userSexStr;
    private String userPayPassword;
    private String userPhone;
    /**
     * Kept as a separate value from userFormalStr. Setting one never updates the other, in the
     * same way as userSex and userSexStr.
     */
    private int userFormal;
    private String userDetails;
    private int userId;
    /**
     * Doubles, so the sample values 0.000 and 8130.000 parse to 0.0 and 8130.0, and the trailing
     * zeros are not kept.
     */
    private double integral;
    private double balance;
    private String userDateTime;
    private String userHeadImg;
    private String userFormalStr;
    private String userNickName;
    private String inviteCode;
    private String shareUrl;
    /**
     * Stored as received. Nothing here derives workYear from firstWorkDate or age from birthDay,
     * so they can disagree if only one is set.
     */
    private int workYear;
    private int age;
    /**
     * A missing JSON key leaves false, which cannot be told apart from an explicit false.
     */
    private boolean takeRed;
    private double redMoney;
    private boolean newUser;
    /**
     * Returned as stored, without the ServerRequest.mainUrl prefix that getUserHeadImg adds. The
     * same goes for videoThumbUrl.
     */
    private String userVideo;
    private String videoThumbUrl;
    private int editResume;

    /**
     * Gson assigns each field by name through reflection, bypassing the setters. Fields absent
     * from the JSON keep 0, false or null, and a null or empty input string gives null.
     */
    public static UserEntity objectFromData(String str) {

        return new Gson().fromJson(str, UserEntity.class);
    }

    public static List<UserEntity> arrayUserEntityFromData(String str) {

        // The anonymous TypeToken retains ArrayList<UserEntity> after erasure, so each element is
        // built as a UserEntity. A non-array input makes Gson throw.
        Type listType = new TypeToken<ArrayList<UserEntity>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }


    public String getFirstWorkDate() {
        return firstWorkDate;
    }

    public void setFirstWorkDate(String firstWorkDate) {
        this.firstWorkDate = firstWorkDate;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public int getUserSex() {
        return userSex;
    }

    public void setUserSex(int userSex) {
        this.userSex = userSex;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserSexStr() {
        return userSexStr;
    }

    public void setUserSexStr(String userSexStr) {
        this.userSexStr = userSexStr;
    }

    public String getUserPayPassword() {
        return userPayPassword;
    }

    public void setUserPayPassword(String userPayPassword) {
        this.userPayPassword = userPayPassword;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public int getUserFormal() {
        return userFormal;
    }

    public void setUserFormal(int userFormal) {
        this.userFormal = userFormal;
    }

    public String getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(String userDetails) {
        this.userDetails = userDetails;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserHeadImg() {
        // A non-empty absolute link is returned unchanged. A relative one like "head/u.png"
        // becomes ServerRequest.mainUrl + "head/u.png", with no separator added. The scheme test
        // is case-sensitive. A null or empty one is returned as it is.
        if (StringUtils.isNotEmpty(userHeadImg)) {
            if (userHeadImg.startsWith("http://") || userHeadImg.startsWith("https://")) {
                return userHeadImg;
            } else {
                return ServerRequest.mainUrl + userHeadImg;
            }
        }
        return userHeadImg;
    }

    public void setUserHeadImg(String userHeadImg) {
        this.userHeadImg = userHeadImg;
    }

    public String getUserFormalStr() {
        return userFormalStr;
    }

    public void setUserFormalStr(String userFormalStr) {
        this.userFormalStr = userFormalStr;
    }

    public String getUserDateTime() {
        return userDateTime;
    }

    public void setUserDateTime(String userDateTime) {
        this.userDateTime = userDateTime;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getIntegral() {
        return integral;
    }

    public void setIntegral(double integral) {
        this.integral = integral;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public int getWorkYear() {
        return workYear;
    }

    public void setWorkYear(int workYear) {
        this.workYear = workYear;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isTakeRed() {
        return takeRed;
    }

    /**
     * Returns this so a caller can write setTakeRed(true).setRedMoney(5.0). takeRed and redMoney
     * are not linked, so setting one leaves the other unchanged.
     */
    public UserEntity setTakeRed(boolean takeRed) {
        this.takeRed = takeRed;
        return this;
    }

    public double getRedMoney() {
        return redMoney;
    }

    public UserEntity setRedMoney(double redMoney) {
        this.redMoney = redMoney;
        return this;
    }

    public boolean isNewUser() {
        return newUser;
    }

    /**
     * Returns this for chaining. Gson never calls it during parsing, so newUser comes from the
     * JSON key directly.
     */
    public UserEntity setNewUser(boolean newUser) {
        this.newUser = newUser;
        return this;
    }

    public String getUserVideo() {
        return userVideo;
    }

    public UserEntity setUserVideo(String userVideo) {
        this.userVideo = userVideo;
        return this;
    }

    public String getVideoThumbUrl() {
        return videoThumbUrl;
    }

    public UserEntity setVideoThumbUrl(String videoThumbUrl) {
        this.videoThumbUrl = videoThumbUrl;
        return this;
    }

    public int getEditResume() {
        return editResume;
    }

    /**
     * Unlike the setters just above it, this one returns nothing and cannot be chained.
     */
    public void setEditResume(int editResume) {
        this.editResume = editResume;
    }
}
