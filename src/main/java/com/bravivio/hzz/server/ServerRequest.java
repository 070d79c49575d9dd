/*
 * Collects the app's server addresses in static methods. One group builds URLs of local H5 pages
 * under htmlRoot, adding the current user or recruiter id and other values as query parameters.
 * The other group posts parameter maps to endpoints under mainUrl through the shared OKHttpUtils
 * instance and hands results to the given SimpleHttpCallBack. Ids come from HZZApplication;
 * getUserId and getRecruiterId fall back to -1, but several methods read the logged-in user or
 * recruiter directly. htmlRoot and mainUrl are public, non-final statics, so changing them changes
 * every URL built afterwards.
 */
package com.bravivio.hzz.server;

import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.entity.BannerEntity;
import com.bravivio.hzz.entity.CompanyEntity;
import com.bravivio.hzz.entity.JobSendEntity;
import com.bravivio.hzz.entity.JobWantEntity;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.utils.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 服务端请求端口处理
 */

public class ServerRequest {

    public static String htmlRoot = "file:///android_asset/pages/";
    /**
     * Base for every posted endpoint and for the two pay URLs.
     */
    public static String mainUrl = "https://api.sample.example/service/";

    /**
     * Returns -1 when no user is logged in, so the URLs built from it then carry userId=-1.
     */
    public static int getUserId() {
        if (HZZApplication.getCurrentUser() != null) {
            return HZZApplication.getCurrentUser().getUserId();
        }
        return -1;
    }

    /**
     * Same -1 fallback for the recruiter side.
     */
    public static int getRecruiterId() {
        if (HZZApplication.getRecruiter() != null) {
            return HZZApplication.getRecruiter().getRecruiterId();
        }
        return -1;
    }

    public static String protocolUserUrl() {
        return htmlRoot + "protocolUser.html";
    }

    public static String protocolPrivacyUrl() {
        return htmlRoot + "protocolPrivacy.html";
    }

    public static String registerUrl() {
        // The page settings are fixed query flags, with no id appended.
        return htmlRoot + "applyRegister.html?fullscreen=true&light=true&back=false";
    }

    /**
     * @Description 返回随机刷岗位的H5页面
     */
    public static String randomJobUrl() {
        return htmlRoot + "applyBrush.html?userId=" + getUserId();
    }

    /**
     * @Description 返回我的界面H5页面
     */
    public static String selfUrl() {
        return htmlRoot + "applyPersonal.html";
    }

    /**
     * @Description 职位详情
     */
    public static String jobDetailsUrl(int jobId) {
        // Both coordinates stay 0 without a location. Because doubles are concatenated, jobId 12
        // then gives "applyJobDetail.html?jobId=12&latitude=0.0&longitude=0.0".
        double latitude = 0, longitude = 0;
        if (AppUtils.getMapLocation() != null) {
            longitude = AppUtils.getMapLocation().getLongitude();
            latitude = AppUtils.getMapLocation().getLatitude();
        }
        return htmlRoot + "applyJobDetail.html?jobId=" + jobId + "&latitude=" + latitude + "&longitude=" + longitude;
    }

    /**
     * @Description 查看企业详情url
     */
    public static String companyDetailsUrl(int companyId) {
        // role is fixed at 0 here.
        return htmlRoot + "applyCompany.html?role=0&fullscreen=true&id=" + companyId;
    }

    /**
     * @Description 举报
     */
    public static String reportJobUrl(int jobId) {
        return htmlRoot + "report.html?jobId=" + jobId + "&userId=" + ServerRequest.getUserId();
    }

    public static String applyFullTimeUrl() {
        return htmlRoot + "applyFullTime.html";
    }

    public static String applyPartTimeUrl() {
        return htmlRoot + "applyPartTime.html";
    }

    /**
     * @Description 返回消息界面H5页面
     */
    public static String applyMessageUrl() {
        return htmlRoot + "applyMessage.html?userId=" + ServerRequest.getUserId();
    }

    /**
     * @Description 返回动态界面H5页面
     */
    public static String applyDynamicUrl() {
        return htmlRoot + "applyDynamic.html?userId=" + ServerRequest.getUserId() + "&fullscreen=true";
    }

    /**
     * @Description 返回发布动态界面H5页面
     */
    public static String applySendDynamicUrl() {
        return htmlRoot + "applyDynamicPublic.html?userId=" + ServerRequest.getUserId();
    }

    /**
     * @Description 常见问题，意见反馈界面
     */
    public static String serviceUrl() {
        return htmlRoot + "service.html?userId=" + ServerRequest.getUserId();
    }

    /**
     * @param map <String,String>
     * @Description 生成筛选picker
     */
    public static String applyFilterUrl(Map<String, String> map) {
        // Appends "&key=value" for each entry in the map's iteration order, not insertion order,
        // after the fixed flags. For example {city=X} gives
        // "applyFilter.html?fullscreen=true&light=true&city=X". A null value is written as "null".
        String params = "";
        for (String key : map.keySet()) {
            params += "&" + key + "=" + map.get(key);
        }
        return htmlRoot + "applyFilter.html?fullscreen=true&light=true" + params;
    }

    /**
     * @param map <String,String>
     * @Description 生成城市筛选picker
     */
    public static String applyFilterAreaUrl(Map<String, String> map) {
        // Builds the query the same way as applyFilterUrl; only the page name differs.
        String params = "";
        for (String key : map.keySet()) {
            params += "&" + key + "=" + map.get(key);
        }
        return htmlRoot + "applyFilterArea.html?fullscreen=true&light=true" + params;
    }

    /**
     * @Description 打开红包
     */
    public static String openRedUrl() {
        // Reads the current user directly, so a user must be logged in before this is called.
        return htmlRoot + "openRed.html?money=" + HZZApplication.getCurrentUser().getRedMoney() + "&userId=" + ServerRequest.getUserId();
    }

    public static String recruiterSelfUrl() {
        return htmlRoot + "invitePersonal.html?recruiterId=" + getRecruiterId();
    }

    public static String recruiterRefreshJobUrl() {
        return htmlRoot + "inviteBrush.html?recruiterId=" + getRecruiterId();
    }

    public static String recruiterPostJobUrl() {
        return htmlRoot + "invitePostJob.html?recruiterId=" + getRecruiterId();
    }

    public static String recruiterMessageUrl() {
        return htmlRoot + "inviteMessage.html?recruiterId=" + getRecruiterId();
    }

    /**
     * @Description 招聘端点击工作信息查看，回复弹窗
     */
    public static String recruiterJobInfoUrl(int jobId, int applyId) {
        // jobId and applyId come from the caller; only recruiterId is read from the session, with
        // the -1 fallback.
        return htmlRoot + "showResume.html?jobId=" + jobId + "&recruiterId=" + ServerRequest.getRecruiterId() + "&applyId=" + applyId;
    }

    /**
     * @Description 充值页面
     */
    public static String recruiterPayInUrl() {
        // Reads the recruiter's role directly, so a recruiter must be logged in.
        return htmlRoot + "recharge.html?recruiterRole=" + HZZApplication.getRecruiter().getRecruiterRole() + "&recruiterId=" + ServerRequest.getRecruiterId();
    }

    public static String recruiterInviteFullTimeUrl() {
        return htmlRoot + "inviteFullTime.html?recruiterId=" + ServerRequest.getRecruiterId();
    }

    public static String recruiterInvitePartTimeUrl() {
        return htmlRoot + "invitePartTime.html?recruiterId=" + ServerRequest.getRecruiterId();
    }

    public static String recruiterServiceUrl() {
        return htmlRoot + "inviteService.html?recruiterId=" + ServerRequest.getRecruiterId();
    }

    /**
     * A logged-in user takes precedence. The recruiter branch runs only when there is no user, and
     * it needs a recruiter to be present.
     */
    public static String searchUrl() {
        if (HZZApplication.getCurrentUser() != null) {
            return htmlRoot + "search.html?userId=" + HZZApplication.getCurrentUser().getUserId();
        }
        return htmlRoot + "search.html?recruiterId=" + HZZApplication.getRecruiter().getRecruiterId();
    }

    /**
     * @Description 设置Url，根据用户身份进行
     */
    public static String settingUrl() {
        // Chooses user or recruiter with the same precedence as searchUrl.
        if (HZZApplication.getCurrentUser() != null) {
            return htmlRoot + "accountManage.html?userId=" + HZZApplication.getCurrentUser().getUserId();
        }
        return htmlRoot + "accountManage.html?recruiterId=" + HZZApplication.getRecruiter().getRecruiterId();
    }

    public static String inputStepUrl(int stepIndex) {
        // Only 1 selects step one; any other value, such as 0 or 3, selects step two.
        if (stepIndex == 1) {
            return htmlRoot + "inputStepOne.html?userId=" + HZZApplication.getCurrentUser().getUserId();
        } else {
            return htmlRoot + "inputStepTwo.html?userId=" + HZZApplication.getCurrentUser().getUserId();
        }
    }

    /**
     * @Description 跳转认证页面
     */
    public static String truthUrl() {
        // Requires a logged-in user, read directly.
        return htmlRoot + "attestation.html?userId=" + HZZApplication.getCurrentUser().getUserId();
    }

    /**
     * @Description 发送验证码接口
     */
    public static void sendCode(String phone, SimpleHttpCallBack<Object> bravivioHttpCallBack) {
        // The phone number is sent under the key "userPhone".
        Map<String, Object> m = new HashMap<>();
        m.put("userPhone", phone);
        OKHttpUtils.getInstance().post(mainUrl + "user/sendCode", m, bravivioHttpCallBack);
    }

    /**
     * 登录
     */
    public static void login(Map<String, Object> params, SimpleHttpCallBack<UserEntity> bravivioHttpCallBack) {
        OKHttpUtils.getInstance().post(mainUrl + "user/login", params, bravivioHttpCallBack);
    }

    /**
     * Posts an empty map, so the request carries no parameters of its own.
     */
    public static void refreshUser(SimpleHttpCallBack<UserEntity> bravivioHttpCallBack) {
        HashMap<String, Object> m = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "user/info", m, bravivioHttpCallBack);
    }

    public static void unread(SimpleHttpCallBack<List<Map<String, Object>>> simpleHttpCallBack) {
        HashMap<String, Object> m = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "notice/unread", m, simpleHttpCallBack);
    }

    /**
     * @Description 展示横幅
     */
    public static void showBanner(final int bannerType, final SimpleHttpCallBack<List<BannerEntity>> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("bannerType", bannerType);
        // The only call here that uses the post overload with two extra flags, both set to true.
        OKHttpUtils.getInstance().post(mainUrl + "banner/bannerList", m, callBack, true, true);
    }

    /**
     * @Description 展示招聘职位
     */
    public static void showJobPush(Map<String, Object> params, SimpleHttpCallBack<List<JobSendEntity>> callBack) {
        // The params are passed on unchanged. UserVideoListFragment sends the page number plus its
        // filter keys.
        OKHttpUtils.getInstance().post(mainUrl + "job/send/push", params, callBack);
    }

    public static void showSortCompany(int page, SimpleHttpCallBack<List<CompanyEntity>> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("page", page);
        OKHttpUtils.getInstance().post(mainUrl + "company/ranking", m, callBack);
    }

    /**
     * @Description 上传文件
     */
    public static void uploadFile(File file, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        // The File object itself is put into the map under the key "file".
        m.put("file", file);
        OKHttpUtils.getInstance().post(mainUrl + "resume/addFile", m, callBack);
    }

    /**
     * Returns the address instead of posting to it, leaving the request to the caller.
     */
    public static String aliPayUrl() {
        return mainUrl + "pay/ali/app";
    }

    public static String wxPayUrl() {
        return mainUrl + "pay/wx/app";
    }

    /**
     * The authorization code is sent under "authorCode", the same key used by wxBind and the
     * recruiter WeChat calls.
     */
    public static void wxLogin(String code, SimpleHttpCallBack<UserEntity> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("authorCode", code);
        OKHttpUtils.getInstance().post(mainUrl + "user/wxLogin", m, callBack);
    }

    public static void wxBind(String code, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("authorCode", code);
        OKHttpUtils.getInstance().post(mainUrl + "user/wxBind", m, callBack);
    }

    public static void notifyCallBack(String orderCode, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("orderCode", orderCode);
        // Posts the order code to the pay/test/success endpoint.
        OKHttpUtils.getInstance().post(mainUrl + "pay/test/success", m, callBack);
    }

    public static void recruiterLogin(Map<String, Object> params, SimpleHttpCallBack<RecruiterEntity> callBack) {
        OKHttpUtils.getInstance().post(mainUrl + "recruiter/login", params, callBack);
    }

    public static void recruiterWxLogin(String code, SimpleHttpCallBack<RecruiterEntity> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("authorCode", code);
        OKHttpUtils.getInstance().post(mainUrl + "recruiter/wxLogin", m, callBack);
    }

    public static void recruiterWxBind(String code, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("authorCode", code);
        OKHttpUtils.getInstance().post(mainUrl + "recruiter/wxBind", m, callBack);
    }

    public static void recruiterUnread(SimpleHttpCallBack<List<Map<String, Object>>> simpleHttpCallBack) {
        HashMap<String, Object> m = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "notice/recruiter/unread", m, simpleHttpCallBack);
    }

    public static void refreshRecruiter(SimpleHttpCallBack<RecruiterEntity> bravivioHttpCallBack) {
        HashMap<String, Object> m = new HashMap<>();
        OKHttpUtils.getInstance().post(mainUrl + "recruiter/info", m, bravivioHttpCallBack);
    }

    /**
     * The job id goes under "jobId", as in the praise calls below.
     */
    public static void recruiterSee(int jobId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("jobId", jobId);
        OKHttpUtils.getInstance().post(mainUrl + "job/want/checkSee", m, callBack);
    }

    /**
     * @Description 招聘端展示简历
     */
    public static void showJobWantPush(Map<String, Object> params, SimpleHttpCallBack<List<JobWantEntity>> callBack) {
        OKHttpUtils.getInstance().post(mainUrl + "job/want/push", params, callBack);
    }

    public static void showLeadCompany(int page, SimpleHttpCallBack<List<CompanyEntity>> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("page", page);
        OKHttpUtils.getInstance().post(mainUrl + "company/lead", m, callBack);
    }

    public static void showLeadJob(int page, SimpleHttpCallBack<List<JobSendEntity>> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("page", page);
        OKHttpUtils.getInstance().post(mainUrl + "job/send/lead", m, callBack);
    }

    public static void bindCode(String code, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("inviteCode", code);
        OKHttpUtils.getInstance().post(mainUrl + "user/bindCode", m, callBack);
    }

    public static void praiseJob(int jobId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("jobId", jobId);
        OKHttpUtils.getInstance().post(mainUrl + "job/send/praise", m, callBack);
    }

    /**
     * The result arrives as an Integer through the typed callback.
     */
    public static void checkPraise(int jobId, SimpleHttpCallBack<Integer> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("jobId", jobId);
        OKHttpUtils.getInstance().post(mainUrl + "job/send/checkPraise", m, callBack);
    }


    public static void delPraise(int jobId, SimpleHttpCallBack<Integer> callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("jobId", jobId);
        OKHttpUtils.getInstance().post(mainUrl + "job/send/delPraise", m, callBack);
    }

    public static void collectUser(int userId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("targetId", userId);
        // The recruiter collect endpoints use targetType 3; add, check and delete must send the
        // same value.
        m.put("targetType", 3);
        OKHttpUtils.getInstance().post(mainUrl + "collect/recruiter/add", m, callBack);
    }

    public static void checkCollect(int userId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("targetId", userId);
        m.put("targetType", 3);
        OKHttpUtils.getInstance().post(mainUrl + "collect/recruiter/check", m, callBack);
    }

    public static void delCollectUser(int userId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("targetId", userId);
        m.put("targetType", 3);
        OKHttpUtils.getInstance().post(mainUrl + "collect/recruiter/delete", m, callBack);
    }

    public static void collectJob(int jobId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("targetId", jobId);
        // The job collect endpoints use targetType 2 across add, check and delete.
        m.put("targetType", 2);
        OKHttpUtils.getInstance().post(mainUrl + "collect/add", m, callBack);
    }

    public static void checkCollectJob(int jobId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("targetId", jobId);
        m.put("targetType", 2);
        OKHttpUtils.getInstance().post(mainUrl + "collect/check", m, callBack);
    }

    public static void delCollectJob(int jobId, SimpleHttpCallBack callBack) {
        Map<String, Object> m = new HashMap<>();
        m.put("targetId", jobId);
        m.put("targetType", 2);
        OKHttpUtils.getInstance().post(mainUrl + "collect/delete", m, callBack);
    }

    /**
     * Like addRecruiterVideo, it passes the caller's map unchanged; only the endpoint path
     * differs.
     */
    public static void addUserVideo(Map<String, Object> params, SimpleHttpCallBack callBack) {
        OKHttpUtils.getInstance().post(mainUrl + "video/uploadVideo", params, callBack);
    }

    public static void addRecruiterVideo(Map<String, Object> params, SimpleHttpCallBack callBack) {
        OKHttpUtils.getInstance().post(mainUrl + "video/recruiter/uploadVideo", params, callBack);
    }
}
