/*
 * Holds one record of money, state, account and bank fields that Gson fills from JSON, either as a
 * single object or as a list. Gson writes the private fields by reflection, matching JSON keys to
 * field names, so the getters and setters are plain accessors. The boxed types (Integer, Double)
 * leave any key missing from the JSON as null rather than zero, so callers must null-check before
 * unboxing.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TakeMoneyEntity extends BaseEntity {
    public static final String ACTION = "TakeMoneyEntity";

    private Integer takeId;
    private String orderCode;
    private Integer userId;
    /**
     * Held as a binary floating-point Double, so a decimal amount such as 0.1 is stored only
     * approximately and summing amounts can drift in the last digits.
     */
    private Double takeMoney;
    private Integer takeType;
    private String takeTypeStr;
    private Integer takeState;
    private String takeStateStr;
    private String wxOpenId;
    private String aliUserId;
    private String takeError;
    /**
     * Kept as the raw JSON string; no parsing into a date type happens here, so any format checks
     * are left to the caller.
     */
    private String takeDateTime;
    private String bankName;
    private String bankCard;

    /**
     * Builds a new Gson per call; keys with no matching field are ignored, and malformed JSON
     * makes Gson throw JsonSyntaxException.
     */
    public static TakeMoneyEntity objectFromData(String str) {
        return new Gson().fromJson(str, TakeMoneyEntity.class);
    }

    public static List<TakeMoneyEntity> arrayFinalTakeMoneyEntityFromData(String str) {
        // The anonymous TypeToken subclass captures the full generic type
        // ArrayList<TakeMoneyEntity>; with a raw List type Gson would fill the list with maps
        // instead of TakeMoneyEntity objects.
        Type listType = new TypeToken<ArrayList<TakeMoneyEntity>>() {
        }.getType();
        // The input must be a JSON array; a JSON object here makes Gson throw instead of returning
        // a one-element list.
        return new Gson().fromJson(str, listType);
    }

    public Integer getTakeId() {
        return takeId;
    }

    public void setTakeId(Integer takeId) {
        this.takeId = takeId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Double getTakeMoney() {
        return takeMoney;
    }

    public void setTakeMoney(Double takeMoney) {
        this.takeMoney = takeMoney;
    }

    public Integer getTakeType() {
        return takeType;
    }

    public void setTakeType(Integer takeType) {
        this.takeType = takeType;
    }

    public String getTakeTypeStr() {
        return takeTypeStr;
    }

    public void setTakeTypeStr(String takeTypeStr) {
        this.takeTypeStr = takeTypeStr;
    }

    public Integer getTakeState() {
        return takeState;
    }

    public void setTakeState(Integer takeState) {
        this.takeState = takeState;
    }

    public String getTakeStateStr() {
        return takeStateStr;
    }

    public void setTakeStateStr(String takeStateStr) {
        this.takeStateStr = takeStateStr;
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    public String getAliUserId() {
        return aliUserId;
    }

    public void setAliUserId(String aliUserId) {
        this.aliUserId = aliUserId;
    }

    public String getTakeError() {
        return takeError;
    }

    public void setTakeError(String takeError) {
        this.takeError = takeError;
    }

    public String getTakeDateTime() {
        return takeDateTime;
    }

    public void setTakeDateTime(String takeDateTime) {
        this.takeDateTime = takeDateTime;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankCard() {
        return bankCard;
    }

    public void setBankCard(String bankCard) {
        this.bankCard = bankCard;
    }
}
