/*
 * Static wrappers around the server's mobile API. Each method packs its arguments into a parameter
 * map, or passes an entity object as is, and posts it through the shared OKHttpUtils singleton to
 * a path appended to mainUrl. The caller's callback is handed on, so results arrive only
 * asynchronously and no method returns a value. The calls cover pay orders, Ali, WX and balance
 * payment, third-party login checks, money forwarding, red packets, withdrawals and app
 * authorisation. The only shared state is the static URL fields.
 */
package com.bravivio.base.link.server;

import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.MultiData;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.red.RedEntity;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.entity.AliUserEntity;
import com.bravivio.base.link.entity.AuthorizationEntity;
import com.bravivio.base.link.entity.ForwardMoneyEntity;
import com.bravivio.base.link.entity.LOrderEntity;
import com.bravivio.base.link.entity.QQUserEntity;
import com.bravivio.base.link.entity.RedRecordEntity;
import com.bravivio.base.link.entity.RedTakeEntity;
import com.bravivio.base.link.entity.TakeMoneyEntity;
import com.bravivio.base.link.entity.WXUserEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LRequestHelper {

    /**
     * Base prefix for every request path, starting empty. Methods that concatenate mainUrl at call
     * time see any later assignment. The four URL fields below are built once when the class
     * initialises, so they keep whatever mainUrl held then; with "" the WX check URL is just
     * "mobile/link/checkWxAuthor".
     */
    public static String mainUrl = "";
    public static String checkWxAuthorUrl = mainUrl + "mobile/link/checkWxAuthor";//微信登录Link后台授权地址
    public static String checkAliAuthorUrl = mainUrl + "mobile/link/checkAliAuthor";//阿里登录Link后台授权地址
    public static String doWxPayUrl = mainUrl + "mobile/pay/doWxPay";//微信支付获取唤醒信息地址
    public static String doAliPayUrl = mainUrl + "mobile/pay/doAliPay";//支付宝支付获取唤醒信息地址

    /**
     * 查询用户记录页面的访问url
     */
    public static String showRecordPage(int userId) {
        // Only builds a URL string and sends nothing. For userId 42 it gives mainUrl +
        // "mobile/link/record/showRecordPage?userId=42".
        return mainUrl + "mobile/link/record/showRecordPage?userId=" + userId;
    }

    /**
     * 添加一个支付订单
     *
     * @param orderTitle-订单标题
     * @param orderMoney-       订单价格
     */
    public static void addPayOrder(String orderPrefix, String orderTitle, double orderMoney, SimpleHttpCallBack<LOrderEntity> callBack) {
        // orderMoney is stored as a boxed Double, and key order is irrelevant because HashMap
        // keeps none.
        Map<String, Object> map = new HashMap<>();
        map.put("orderMoney", orderMoney);
        map.put("orderTitle", orderTitle);
        map.put("orderPrefix", orderPrefix);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/order/addOrder", map, callBack);
    }

    /**
     * 更新订单支付情况
     *
     * @param orderCode:  订单唯一号
     * @param payType:    支付方式
     * @param orderState: 订单状态
     */
    public static void updatePayOrder(String orderCode, int payType, int orderState, SimpleHttpCallBack callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderCode", orderCode);
        map.put("payType", payType);
        map.put("orderState", orderState);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/order/updateOrder", map, callBack);
    }

    /**
     * Posts an empty parameter map, so the endpoint receives no arguments from this method.
     */
    public static void checkBalance(SimpleHttpCallBack<LOrderEntity> callBack) {
        Map<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/checkBalance", map, callBack);
    }

    /**
     * 获取支付宝支付唤醒信息
     *
     * @param orderTitle-订单标题
     * @param orderMoney-       订单价格
     */
    public static void doAliPay(String orderCode, String orderTitle, double orderMoney, SimpleHttpCallBack<String> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderCode", orderCode);
        map.put("orderTitle", orderTitle);
        map.put("orderMoney", orderMoney);
        // Uses the precomputed doAliPayUrl field rather than concatenating mainUrl now, so it
        // keeps the base captured at class initialisation.
        OKHttpUtils.getInstance().post(doAliPayUrl, map, callBack);
    }

    /**
     * 获取微信支付唤醒信息，返回为一个MAP
     *
     * @param orderTitle-订单标题
     * @param orderMoney-       订单价格
     */
    public static void doWxPay(String orderCode, String orderTitle, double orderMoney, SimpleHttpCallBack<Map<String, String>> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderCode", orderCode);
        map.put("orderTitle", orderTitle);
        map.put("orderMoney", orderMoney);
        // Like doAliPay it posts to a field fixed at class initialisation; the callback expects
        // the wake-up data as a string-to-string map.
        OKHttpUtils.getInstance().post(doWxPayUrl, map, callBack);
    }

    /**
     * 余额支付
     */
    public static void doBalancePay(String payPassword, String orderCode, String orderTitle, double orderMoney, SimpleHttpCallBack callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("orderCode", orderCode);
        map.put("orderTitle", orderTitle);
        map.put("orderMoney", orderMoney);
        // Only the MD5 digest from MD5Encrypt goes into the map, never the plain password.
        // validatePayPassword applies the same transform, so both endpoints receive matching
        // values for the same input.
        map.put("payPassword", MD5Encrypt.MD5(payPassword));
        OKHttpUtils.getInstance().post(mainUrl + "mobile/pay/doBalancePay", map, callBack);
    }

    /**
     * 查询用户信息
     *
     * @param userCode：用户唯一标识代码
     */
    public static void showUserInfo(String userCode, SimpleHttpCallBack<BaseEntity> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("userCode", userCode);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/user/showUserInfo", map, callBack);
    }

    /**
     * 微信授权码获取微信相关信息
     *
     * @param authCode     微信授权码
     */
    public static void checkWxAuthor(String authCode, SimpleHttpCallBack<WXUserEntity> simpleHttpCallBack) {
        // When the URL is empty the method returns without posting, and the callback is then never
        // invoked.
        if (StringUtils.isEmpty(checkWxAuthorUrl)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Every double quote is stripped, so "\"abc\"" is sent as "abc". A null authCode throws
        // NullPointerException here, before any request is made.
        map.put("auth_code", authCode.replace("\"", ""));
        OKHttpUtils.getInstance().post(checkWxAuthorUrl, map, simpleHttpCallBack);
    }

    //阿里登录
    public static void doAliLogin(SimpleHttpCallBack<String> simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/doAliLogin", map, simpleHttpCallBack);
    }

    /**
     * 将相关信息发送到Link后台处理登录
     */
    public static void checkQqAuthor(QQUserEntity qqUserEntity, SimpleHttpCallBack<QQUserEntity> simpleHttpCallBack) {
        // Posts the entity object itself instead of a map, leaving its conversion to
        // OKHttpUtils.post.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/checkQqAuthor", qqUserEntity, simpleHttpCallBack);
    }

    /**
     * 阿里授权码获取阿里相关信息
     */
    public static void checkAliAuthor(String authCode, SimpleHttpCallBack<AliUserEntity> simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        // Strips quotes the same way as checkWxAuthor, but has no empty-URL check before posting.
        map.put("auth_code", authCode.replace("\"", ""));
        OKHttpUtils.getInstance().post(checkAliAuthorUrl, map, simpleHttpCallBack);
    }

    /**
     * 转账处理
     */
    public static void forwardMoney(ForwardMoneyEntity forwardMoneyEntity, SimpleHttpCallBack callBack) {
        // The entity is posted as is; no field is read or checked here.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/forwardMoney", forwardMoneyEntity, callBack);
    }

    /**
     * 获取转账
     */
    public static void takeForwardMoney(int forwardMoneyId, SimpleHttpCallBack callBack) {
        Map<String, Object> map = new HashMap<>();
        // The id goes under the key "forwardId", the same key showForwardDetails uses.
        map.put("forwardId", forwardMoneyId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/takeForwardMoney", map, callBack);
    }

    /**
     * 以转账处理ID查询转账记录
     */
    public static void showForwardDetails(int forwardMoneyId, SimpleHttpCallBack<ForwardMoneyEntity> callBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("forwardId", forwardMoneyId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/forward/showForwardDetails", map, callBack);
    }

    /**
     * 发送红包
     *
     * @param params   参数
     * @param callBack 回调监听
     */
    public static void addRed(Map<String, Object> params, SimpleHttpCallBack<RedEntity> callBack) {
        // The caller builds the whole parameter map, and nothing is added or checked here.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/addRed", params, callBack);
    }

    /**
     * 领取红包
     *
     * @param redId    红包ID
     * @param callBack 回调监听
     */
    public static void takeRed(int redId, SimpleHttpCallBack<MultiData<String, RedEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("redId", redId);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/takeRed", params, callBack);
    }


    /**
     * 查询红包详情（根据红包唯一标识）
     *
     * @param redCode  红包唯一标志
     * @param callBack 回调监听
     */
    public static void showRedDetails(Object redCode, SimpleHttpCallBack<RedEntity> callBack) {
        Map<String, Object> params = new HashMap<>();
        // The code goes out under the key "redId", the same key takeRed uses for its int id. The
        // Object parameter type lets either kind of value through.
        params.put("redId", redCode);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showRedDetails", params, callBack);
    }

    /**
     * 查询指定红包已领取的详情
     *
     * @param page     页码
     * @param redId    红包ID
     * @param callBack 回调监听
     */
    public static void showTakeRed(int page, int redId, SimpleHttpCallBack<List<RedTakeEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        params.put("redId", redId);
        // Uses the five-argument post overload with two true flags, as showRedRecord and
        // showConfig do. The other methods use the three-argument form.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showTakeRed", params, callBack, true, true);
    }

    /**
     * 查询红包统计
     *
     * @param type     类型
     * @param callBack 回调监听
     */
    public static void showCountRed(int type, SimpleHttpCallBack<MultiData<List<RedRecordEntity>, Map<String, Object>>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showCountRed", params, callBack);
    }

    /**
     * 查询指定类型的红包记录
     *
     * @param page     页码
     * @param type     类型
     * @param year     被查询的年份
     * @param callBack 回调监听
     */
    public static void showRedRecord(int page, int type, String year, SimpleHttpCallBack<List<RedEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("page", page);
        params.put("year", year);
        // year is sent as the caller's string, unchanged.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showRedRecord", params, callBack, true, true);
    }

    /**
     * 获取指定坐标的附近红包
     *
     * @param lat      当前纬度
     * @param lon      当前经度
     * @param callBack 回调监听
     */
    public static void showAroundRed(double lat, double lon, SimpleHttpCallBack<List<RedEntity>> callBack) {
        Map<String, Object> params = new HashMap<>();
        // The coordinates are renamed to redLatitude and redLongitude for the server. Note that
        // the path is "showRoundRed", not the method's name.
        params.put("redLatitude", lat);
        params.put("redLongitude", lon);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/bravivio/red/showRoundRed", params, callBack);
    }

    public static void addTakeMoney(TakeMoneyEntity takeMoneyEntity, SimpleHttpCallBack simpleHttpCallBack) {
        // The entity is posted directly, with no parameter map.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/takemoney/addTakeMoney", takeMoneyEntity, simpleHttpCallBack);
    }


    /**
     * 用户自己存入现金
     */
    public static void addPayInMoney(double money, SimpleHttpCallBack simpleHttpCallBack) {
        Map<String, Object> parameter = new HashMap<>();
        // The amount is sent as a boxed Double under the key "money".
        parameter.put("money", money);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/takemoney/payInMoney", parameter, simpleHttpCallBack);
    }

    public static void showConfig(SimpleHttpCallBack<BaseEntity> simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        // An empty map is posted through the two-flag overload, so the endpoint receives no
        // arguments from this side.
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/takemoney/showConfig", map, simpleHttpCallBack, true, true);
    }

    /**
     * 验证支付密码
     */
    public static void validatePayPassword(String payPassword, SimpleHttpCallBack<BaseEntity> simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        // Hashed exactly as in doBalancePay, so a password checked here matches the value that
        // method sends.
        map.put("payPassword", MD5Encrypt.MD5(payPassword));
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/user/validatePayPassword", map, simpleHttpCallBack);
    }

    /**
     * 获取授权信息（签名为各参数与时间戳拼接后的MD5）
     */
    public static void checkApp(String appId, String appSecret, String appPackageName, String appMD5, SimpleHttpCallBack<AuthorizationEntity> simpleHttpCallBack) {
        Map<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appSecret", appSecret);
        map.put("appPackageName", appPackageName);
        map.put("appMD5", appMD5);
        // The clock is read once, so appTimestamp and the signature carry the same value. Two
        // separate reads could differ and make them disagree.
        long timestamp = System.currentTimeMillis();
        map.put("appTimestamp", timestamp);
        // The sign is the MD5 of the four strings and the timestamp, joined in this order with no
        // separators. appId "a", appSecret "b", package "c" and appMD5 "d" at 1000 ms hash
        // "abcd1000". Reordering the parts or adding a separator yields a different sign.
        map.put("appSign", MD5Encrypt.MD5(appId + appSecret + appPackageName + appMD5 + timestamp));
        map.put("appType", 0);
        OKHttpUtils.getInstance().post(mainUrl + "mobile/link/app/checkApp", map, simpleHttpCallBack);
    }
}
