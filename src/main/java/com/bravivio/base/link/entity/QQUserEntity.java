/*
 * Holds one openid string. objectFromData builds an instance from JSON through Gson, and openid
 * stays null when that key is absent.
 */
package com.bravivio.base.link.entity;

import com.google.gson.Gson;

/**
 * QQ用户信息；openid 来自 SDK 会话，整个对象作为请求体发送到 Link 后台。
 */
public class QQUserEntity {

    private String openid;

    public static QQUserEntity objectFromData(String str) {
        return new Gson().fromJson(str, QQUserEntity.class);
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }
}
