/*
 * Stand-in for the app's API server: the endpoints and their rules (accounts, SMS codes, binds,
 * invite codes, video lists, praise / collect, pay orders, uploads). State lives in memory.
 */
package com.bravivio.hzz.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Api {

    static class Request {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Object[]> files = new HashMap<>(); // name -> {fileName, bytes}

        String text(String name) {
            return fields.get(name);
        }

        int integer(String name) {
            return (int) decimal(name);
        }

        double decimal(String name) {
            try {
                return Double.parseDouble(fields.get(name).trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    static final int PAGE_SIZE = 10;
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> recruiters = new LinkedHashMap<>();
    final Map<Integer, JSONObject> jobs = new LinkedHashMap<>();
    final Map<Integer, JSONObject> wants = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, String> auths = new HashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final Map<String, JSONObject> files = new HashMap<>();
    final Map<String, JSONObject> qqUsers = new HashMap<>();
    final Map<String, Integer> collects = new HashMap<>();
    final Set<String> praises = new HashSet<>();
    final Set<String> seen = new HashSet<>();
    final JSONObject version = new JSONObject(true);
    double seePrice = 10;
    private final File dir;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private int seq;
    private KeyPair aliKey;

    Api(File dir, String base) {
        this.dir = dir;
        this.base = base;
        version.putAll(JSON.parseObject("{versionCode:1,versionName:'1.0.0',url:'" + base + "files/hzz.apk',content:''}"));
    }

    void load(File seed) throws IOException {
        JSONObject data = JSON.parseObject(FileUtils.readFileToString(seed, StandardCharsets.UTF_8), Feature.OrderedField);
        String[][] sets = {{"users", "userId"}, {"recruiters", "recruiterId"}, {"jobs", "jobId"}, {"wants", "jobId"}};
        List<Map<Integer, JSONObject>> maps = Arrays.asList(users, recruiters, jobs, wants);
        for (int i = 0; i < 4; i++) {
            for (Object item : data.getJSONArray(sets[i][0])) {
                JSONObject record = (JSONObject) item;
                fixUrls(record);
                maps.get(i).put(record.getInteger(sets[i][1]), record);
            }
        }
    }

    /** Seed paths "files/NAME" become server URLs; missing seed .png thumbnails are drawn,
     * missing seed videos become silent placeholders. */
    private void fixUrls(JSONObject record) throws IOException {
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                fixUrls((JSONObject) entry.getValue());
            }
            if (!(entry.getValue() instanceof String) || !((String) entry.getValue()).startsWith("files/")) {
                continue;
            }
            String path = (String) entry.getValue();
            File file = new File(dir, path.substring(6));
            if (path.endsWith(".png") && !file.exists()) {
                Media.png(file, path.hashCode());
            }
            if (path.endsWith(".mp4") && !file.exists()) {
                Media.wav(file);
            }
            entry.setValue(base + path);
        }
    }

    static JSONObject ok(String message, Object data) {
        return reply(true, message, data);
    }

    static JSONObject reply(boolean success, String message, Object data) {
        return new JSONObject(true).fluentPut("success", success).fluentPut("message", message).fluentPut("data", data);
    }

    JSONObject call(String path, Request request) throws Exception {
        switch (path) {
            case "user/sendCode":
                return sendCode(request.text("userPhone"));
            case "user/login":
                return login(false, request);
            case "recruiter/login":
                return login(true, request);
            case "user/wxLogin":
                return wxLogin(false, request);
            case "recruiter/wxLogin":
                return wxLogin(true, request);
            case "user/wxBind":
                return wxBind(false, request);
            case "recruiter/wxBind":
                return wxBind(true, request);
            case "user/info":
                return ok("", publicCopy(currentAccount(false, request)));
            case "recruiter/info":
                return ok("", publicCopy(currentAccount(true, request)));
            case "user/bindCode":
                return bindCode(currentAccount(false, request), request.text("inviteCode"));
            case "job/send/push":
                return push(false, request);
            case "job/want/push":
                return push(true, request);
            case "job/send/praise":
            case "job/send/checkPraise":
            case "job/send/delPraise":
                return praise(path.substring(9), currentAccount(false, request), jobs.get(request.integer("jobId")));
            case "collect/add":
            case "collect/check":
            case "collect/delete":
                return collect(path.substring(8), "u" + currentAccount(false, request).get("userId"), request);
            case "collect/recruiter/add":
            case "collect/recruiter/check":
            case "collect/recruiter/delete":
                return collect(path.substring(18), "r" + currentAccount(true, request).get("recruiterId"), request);
            case "job/want/checkSee":
                return checkSee(currentAccount(true, request), request.integer("jobId"));
            case "video/uploadVideo":
                return addVideo(false, request);
            case "video/recruiter/uploadVideo":
                return addVideo(true, request);
            case "pay/ali/app":
                return pay(true, request);
            case "pay/wx/app":
                return pay(false, request);
            case "upload":
                return upload(request);
            case "resume/addFile":
                return addFile(currentAccount(false, request), request);
            case "mobile/check":
                return ok("", version);
            case "mobile/link/checkWxAuthor":
                // The code is only looked up in this server's own auths map, which authCode fills.
                // With WeChat or Alipay sign-in, the server gets a code that it must exchange with
                // that provider's servers for the user's id.
                return linkUser(true, takeAuth(request.text("auth_code")));
            case "mobile/link/checkAliAuthor":
                return linkUser(false, takeAuth(request.text("auth_code")));
            case "mobile/link/doAliLogin":
                return aliAuthInfo();
            case "mobile/link/checkQqAuthor":
                return qqUser(request);
            default:
                throw new Fail("接口不存在：" + path);
        }
    }

    // ---- accounts ----

    private static String role(boolean recruiter) {
        return recruiter ? "recruiter" : "user";
    }

    private Map<Integer, JSONObject> accounts(boolean recruiter) {
        return recruiter ? recruiters : users;
    }

    /** The account named by the final param userId / recruiterId. */
    private JSONObject currentAccount(boolean recruiter, Request request) {
        JSONObject account = accounts(recruiter).get(request.integer(role(recruiter) + "Id"));
        if (account == null) {
            throw new Fail("请先登录！");
        }
        return account;
    }

    private static JSONObject find(Map<Integer, JSONObject> records, String key, Object value) {
        for (JSONObject record : records.values()) {
            if (value != null && value.equals(record.get(key))) {
                return record;
            }
        }
        return null;
    }

    /** Copy without the server-only "_" keys. */
    static JSONObject publicCopy(JSONObject record) {
        JSONObject copy = new JSONObject(true);
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        return copy;
    }

    static int nextId(Map<Integer, ?> records) {
        int highest = 0;
        for (int id : records.keySet()) {
            highest = Math.max(highest, id);
        }
        return highest + 1;
    }

    /** The account with this phone, made when missing (phone null: a WeChat account without phone). */
    JSONObject account(boolean recruiter, String phone) {
        String role = role(recruiter);
        JSONObject account = phone == null ? null : find(accounts(recruiter), role + "Phone", phone);
        if (account != null) {
            return account;
        }
        int id = nextId(accounts(recruiter));
        account = new JSONObject(true).fluentPut(role + "Id", id).fluentPut(role + "Phone", phone)
                .fluentPut(role + "NickName", phone == null ? "微信用户" + id : "用户" + phone.substring(phone.length() - 4))
                .fluentPut(role + "HeadImg", "").fluentPut(role + "Sex", 0).fluentPut(role + "SexStr", "未知").fluentPut(role + "DateTime", now(TIME));
        account.putAll(JSON.parseObject(recruiter ? "{recruiterRole:0,recruiterRoleStr:'个人',pushPercent:0,_balance:0.0}"
                : "{editResume:1,redMoney:0,takeRed:false}", Feature.OrderedField));
        if (!recruiter) {
            String code;
            do {
                code = Long.toString(100000000L + random.nextInt(900000000), 36).toUpperCase().substring(0, 6);
            } while (find(users, "inviteCode", code) != null);
            account.put("inviteCode", code);
        }
        accounts(recruiter).put(id, account);
        return account;
    }

    private JSONObject sendCode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Fail("请输入正确的手机号码！");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        // Nothing is sent to the phone here: the code only goes to this server's standard output,
        // although the reply tells the user an SMS was sent.
        System.out.println("[SMS] " + phone + " 验证码：" + code);
        return ok("验证码已发送，请注意查收！", null);
    }

    private JSONObject login(boolean recruiter, Request request) {
        String role = role(recruiter);
        String phone = request.text(role + "Phone");
        if (phone == null || phone.trim().isEmpty()) {
            throw new Fail("请输入手机号码！");
        }
        JSONObject account = find(accounts(recruiter), role + "Phone", phone);
        boolean made = account == null;
        if ("true".equals(request.text("auto"))) {
            // role switch: the caller is logged in under the other role with this same phone
            JSONObject other = accounts(!recruiter).get(request.integer(role(!recruiter) + "Id"));
            if (other == null || !phone.equals(other.get(role(!recruiter) + "Phone"))) {
                throw new Fail("身份验证失败，请重新登录！");
            }
        } else if (request.text(role + "Password") != null) {
            if (account == null || !request.text(role + "Password").equalsIgnoreCase(account.getString("_pwd"))) {
                throw new Fail("手机号码或密码错误！");
            }
        } else {
            String code = request.text("code");
            if (code == null || code.isEmpty()) {
                throw new Fail("请输入短信验证码！");
            }
            if (!code.equals(codes.get(phone))) {
                throw new Fail("验证码错误，请重新输入！");
            }
            codes.remove(phone);
            JSONObject bound = accounts(recruiter).get(request.integer(role + "Id")); // bind id: attach this phone to that account
            if (bound != null && bound != account) {
                if (bound.get(role + "Phone") != null) {
                    throw new Fail("该账号已绑定其他手机号码！");
                }
                if (account == null) {
                    bound.put(role + "Phone", phone);
                    account = bound;
                } else {
                    // the phone already has an account: it takes over the WeChat id of the phone-less one
                    if (account.get("_wx") == null) {
                        account.put("_wx", bound.get("_wx"));
                    }
                    accounts(recruiter).remove(bound.getInteger(role + "Id"));
                }
                made = false;
            }
        }
        JSONObject out = publicCopy(account == null ? account(recruiter, phone) : account);
        if (!recruiter) {
            out.put("newUser", made);
        }
        return ok("登录成功！", out);
    }

    String authCode(String openId) {
        String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        auths.put(code, openId);
        return code;
    }

    private String takeAuth(String code) {
        String openId = code == null ? null : auths.remove(code);
        if (openId == null) {
            throw new Fail("授权码无效或已使用，请重新授权！");
        }
        return openId;
    }

    private JSONObject wxLogin(boolean recruiter, Request request) {
        String openId = takeAuth(request.text("authorCode"));
        JSONObject account = find(accounts(recruiter), "_wx", openId);
        if (account == null) {
            account = account(recruiter, null);
            account.put("_wx", openId);
        }
        return ok("登录成功！", publicCopy(account));
    }

    private JSONObject wxBind(boolean recruiter, Request request) {
        JSONObject account = currentAccount(recruiter, request);
        String openId = takeAuth(request.text("authorCode"));
        JSONObject other = find(accounts(recruiter), "_wx", openId);
        if (other != null && other != account) {
            throw new Fail("该微信已绑定其他账号！");
        }
        account.put("_wx", openId);
        return ok("微信绑定成功！", publicCopy(account));
    }

    private JSONObject bindCode(JSONObject user, String code) {
        if (code == null || code.trim().isEmpty()) {
            throw new Fail("请输入邀请码！");
        }
        if (user.get("_inviter") != null) {
            throw new Fail("您已绑定过邀请码！");
        }
        JSONObject inviter = find(users, "inviteCode", code.trim().toUpperCase());
        if (inviter == null) {
            throw new Fail("邀请码不存在！");
        }
        if (inviter == user) {
            throw new Fail("不能绑定自己的邀请码！");
        }
        user.put("_inviter", inviter.get("userId"));
        return ok("绑定成功！", null);
    }

    // ---- video lists ----

    private static final String[] AREA = {"province", "city", "area"};

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || value.equals("null") || value.equals("全国") || value.equals("全部") || value.equals("不限");
    }

    static int distance(double lat1, double lng1, double lat2, double lng2) {
        double radians = Math.PI / 180;
        double haversine = Math.pow(Math.sin((lat2 - lat1) * radians / 2), 2)
                + Math.cos(lat1 * radians) * Math.cos(lat2 * radians) * Math.pow(Math.sin((lng2 - lng1) * radians / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(haversine)));
    }

    /** job/send/push (jobs for job seekers) and job/want/push (job seekers' videos for recruiters). */
    private JSONObject push(boolean want, Request request) {
        double lat = request.decimal("latitude");
        double lng = request.decimal("longitude");
        boolean located = lat != 0 || lng != 0;
        JSONObject caller = accounts(want).get(request.integer(role(want) + "Id"));
        if (caller != null && located) { // remember the caller's position for the videos it posts later
            JSONObject address = new JSONObject(true);
            for (String key : AREA) {
                if (!blank(request.text(key))) {
                    address.put(key, request.text(key));
                }
            }
            caller.put("_address", address.fluentPut("latitude", lat).fluentPut("longitude", lng));
        }
        String owner = want ? "user" : "recruiter";
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject record : (want ? wants : jobs).values()) {
            JSONObject address = record.getJSONObject("address") == null ? new JSONObject() : record.getJSONObject("address");
            if (record.getIntValue("jobId") == request.integer("startJobId") || record.get(want ? "videoFile" : "jobVideo") == null) {
                continue;
            }
            boolean match = true;
            for (String key : AREA) {
                if (!blank(request.text(key)) && !request.text(key).equals(address.get(key))) {
                    match = false;
                }
            }
            if (!match) {
                continue;
            }
            JSONObject item = publicCopy(record);
            JSONObject ownerAccount = accounts(!want).get(record.getInteger(owner + "Id"));
            item.put(owner, ownerAccount == null ? null : publicCopy(ownerAccount));
            boolean hasPosition = located && address.containsKey("latitude");
            int meters = hasPosition ? distance(lat, lng, address.getDoubleValue("latitude"), address.getDoubleValue("longitude")) : 0;
            item.put("distance", meters);
            double hot = want ? collectCount(record.getIntValue("userId")) : record.getIntValue("praiseCount");
            // "1" (热门): most praised / collected first; otherwise (推荐) nearest first, then newest
            item.put("_k", "1".equals(request.text("type")) ? -hot
                    : located ? (hasPosition ? meters : 1e12 - record.getIntValue("jobId")) : -record.getIntValue("jobId"));
            list.add(item);
        }
        list.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject first, JSONObject second) {
                return Double.compare(first.getDoubleValue("_k"), second.getDoubleValue("_k"));
            }
        });
        List<JSONObject> page = new ArrayList<>();
        int from = (Math.max(1, request.integer("page")) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(list.size(), from + PAGE_SIZE); i++) {
            page.add(publicCopy(list.get(i)));
        }
        return ok("", page);
    }

    private int collectCount(int userId) {
        int count = 0;
        for (String key : collects.keySet()) {
            if (key.endsWith(":3:" + userId)) {
                count++;
            }
        }
        return count;
    }

    private JSONObject praise(String op, JSONObject user, JSONObject job) {
        if (job == null) {
            throw new Fail("职位不存在！");
        }
        String key = user.get("userId") + ":" + job.get("jobId");
        boolean praised = praises.contains(key);
        if (op.equals("checkPraise")) {
            return ok("", praised ? 1 : 0);
        }
        if (op.equals("praise") == praised) {
            throw new Fail(praised ? "您已经点过赞了！" : "您还没有点赞！");
        }
        if (praised) {
            praises.remove(key);
        } else {
            praises.add(key);
        }
        job.put("praiseCount", job.getIntValue("praiseCount") + (praised ? -1 : 1));
        return ok(praised ? "已取消点赞！" : "点赞成功！", job.getIntValue("praiseCount"));
    }

    /** targetType 2: a job (by job seekers), 3: a job seeker (by recruiters). */
    private JSONObject collect(String op, String who, Request request) {
        int type = request.integer("targetType");
        int id = request.integer("targetId");
        Map<Integer, JSONObject> targets = type == 2 ? jobs : type == 3 ? users : null;
        if (targets == null || targets.get(id) == null) {
            throw new Fail("收藏对象不存在！");
        }
        String key = who + ":" + type + ":" + id;
        Integer collectId = collects.get(key);
        if (op.equals("check")) {
            if (collectId == null) {
                throw new Fail("未收藏");
            }
            return ok("已收藏", collectId);
        }
        if (op.equals("add") == (collectId != null)) {
            throw new Fail(collectId != null ? "您已经收藏过了！" : "您还没有收藏！");
        }
        if (collectId == null) {
            collects.put(key, ++seq);
        } else {
            collects.remove(key);
        }
        return ok(collectId == null ? "收藏成功！" : "已取消收藏！", collectId == null ? seq : collectId);
    }

    /** 0: free or already paid, 1: balance too low (recharge), 2: can pay (confirm). */
    private JSONObject checkSee(JSONObject recruiter, int wantId) {
        if (wants.get(wantId) == null) {
            throw new Fail("该求职信息不存在！");
        }
        if (seePrice <= 0 || seen.contains("r" + recruiter.get("recruiterId") + ":" + wantId)) {
            return ok("", 0);
        }
        double balance = recruiter.getDoubleValue("_balance");
        if (balance < seePrice) {
            return ok("您的余额不足，查看求职者信息需" + money(seePrice) + "元，是否前往充值？", 1);
        }
        return ok("查看求职者信息需支付" + money(seePrice) + "元（余额" + money(balance) + "元），是否确认查看？", 2);
    }

    private static String money(double value) {
        return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
    }

    /** A job seeker's video becomes a job/want record, a recruiter's a job/send record. */
    private JSONObject addVideo(boolean recruiter, Request request) {
        JSONObject account = currentAccount(recruiter, request);
        String role = role(recruiter);
        String video = request.text("videoFile");
        String image = request.text("videoImage") == null ? "" : request.text("videoImage");
        if (video == null || video.isEmpty()) {
            throw new Fail("请上传视频！");
        }
        Map<Integer, JSONObject> records = recruiter ? jobs : wants;
        JSONObject record = new JSONObject(true);
        for (JSONObject existing : records.values()) {
            if (account.get(role + "Id").equals(existing.get(role + "Id"))) {
                record.putAll(existing); // details of the latest one
            }
        }
        if (record.isEmpty()) {
            record.put("jobName", recruiter ? "招聘职位" : "求职意向");
            record.put("jobSalaryMax", 0);
        }
        int id = nextId(records);
        record.put("jobId", id);
        record.put(role + "Id", account.get(role + "Id"));
        record.put(recruiter ? "jobVideo" : "videoFile", video);
        record.put(recruiter ? "jobThumbUrl" : "videoImage", image);
        record.put("videoDuration", request.text("videoDuration"));
        record.put("preHeight", files.containsKey(video) ? files.get(video).get("preHeight") : 240);
        record.put("jobDateTime", now(TIME));
        if (recruiter) {
            record.put("praiseCount", 0);
        } else {
            account.put("userVideo", video);
            account.put("videoThumbUrl", image);
        }
        if (account.get("_address") != null) {
            record.put("address", account.get("_address"));
        }
        records.put(id, record);
        return ok("视频发布成功！", publicCopy(record));
    }

    // ---- files ----

    private JSONObject store(Request request) throws IOException {
        Object[] upload = request.files.get("file");
        if (upload == null) {
            throw new Fail("请选择要上传的文件！");
        }
        String fileName = (String) upload[0];
        String ext = fileName.matches(".*\\.[A-Za-z0-9]{1,5}") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        String name = "f" + (++seq) + ext.toLowerCase();
        byte[] bytes = (byte[]) upload[1];
        FileUtils.writeByteArrayToFile(new File(dir, name), bytes);
        JSONObject meta = Media.probe(bytes);
        int width = meta.getIntValue("w");
        int height = meta.getIntValue("h");
        meta.put("preHeight", width > 0 && height > 0 ? Math.max(160, Math.min(320, 180 * height / width)) : 240);
        meta.put("url", base + "files/" + name);
        meta.put("fileName", fileName);
        files.put(meta.getString("url"), meta);
        return meta;
    }

    private JSONObject upload(Request request) throws IOException {
        JSONObject meta = store(request);
        return ok("上传成功！", new JSONObject(true).fluentPut("url", meta.get("url")).fluentPut("thumbUrl", "")
                .fluentPut("duration", meta.getDoubleValue("duration")));
    }

    private JSONObject addFile(JSONObject user, Request request) throws IOException {
        JSONObject meta = store(request);
        JSONArray list = user.getJSONArray("_files") == null ? new JSONArray() : user.getJSONArray("_files");
        list.add(new JSONObject(true).fluentPut("fileName", meta.get("fileName")).fluentPut("fileUrl", meta.get("url")));
        user.put("_files", list);
        return ok("上传成功！", list);
    }

    // ---- pay and third-party sign-in (no real provider: requests are signed with a stand-in key) ----

    private JSONObject pay(boolean ali, Request request) throws Exception {
        double amount = request.decimal("orderMoney");
        if (!(amount > 0)) {
            throw new Fail("订单金额错误！");
        }
        if (recruiters.get(request.integer("recruiterId")) == null && users.get(request.integer("userId")) == null) {
            throw new Fail("请先登录！");
        }
        String prefix = request.text("orderPrefix") == null ? "" : request.text("orderPrefix").replaceAll("\\W", "");
        String code = (prefix.isEmpty() ? "HZZ" : prefix) + now("yyyyMMddHHmmss") + (++seq);
        // orderState 0 = unpaid: no billing provider ever confirms an order here
        orders.put(code, new JSONObject(true).fluentPut("orderMoney", amount).fluentPut("payType", ali ? "ali" : "wx").fluentPut("orderState", 0));
        JSONObject data = new JSONObject(true).fluentPut("order", code);
        TreeMap<String, String> params;
        if (ali) {
            params = parseQuery("app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0");
            params.put("timestamp", now(TIME));
            params.put("notify_url", base + "pay/ali/notify");
            params.put("biz_content", new JSONObject(true).fluentPut("out_trade_no", code).fluentPut("total_amount", money(amount))
                    .fluentPut("subject", request.text("orderTitle")).fluentPut("product_code", "QUICK_MSECURITY_PAY").toJSONString());
            data.put("url", aliSigned(params));
        } else {
            // The prepayid is just "wx" plus the order code. WeChat Pay issues a prepay id only
            // from its own unified order call, so no WeChat Pay order stands behind this one for
            // the WeChat app to pay.
            params = parseQuery("appid=YOUR_WECHAT_APP_ID&partnerid=1900000109&package=Sign=WXPay&prepayid=wx" + code
                    + "&noncestr=" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "&timestamp=" + System.currentTimeMillis() / 1000);
            params.put("sign", md5(join(params, false) + "&key=HZZBackendStandInWxPayApiKey0001").toUpperCase());
            data.put("wx", params);
        }
        return ok("订单创建成功！", data);
    }

    private JSONObject aliAuthInfo() throws Exception {
        TreeMap<String, String> params = parseQuery("apiname=com.alipay.account.auth&app_id=2021000000000000&app_name=mc"
                + "&auth_type=AUTHACCOUNT&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000"
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + now("yyyyMMddHHmmss") + (++seq));
        return ok("", aliSigned(params));
    }

    private static TreeMap<String, String> parseQuery(String query) {
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : query.split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return params;
    }

    private JSONObject linkUser(boolean wx, String openId) {
        String name = (wx ? "微信用户" : "支付宝用户") + openId.substring(Math.max(0, openId.length() - 4));
        // WeChat gives each user a unionid that differs from the per-app openid; here both hold
        // the same value. The nickname is made from the openid's last four characters.
        return ok("授权成功！", wx ? new JSONObject(true).fluentPut("openid", openId).fluentPut("unionid", openId)
                .fluentPut("nickname", name).fluentPut("headimgurl", "")
                : new JSONObject(true).fluentPut("user_id", openId).fluentPut("nick_name", name).fluentPut("avatar", ""));
    }

    private JSONObject qqUser(Request request) {
        // The fields the client sends are kept per openid and echoed back without the two account
        // ids. No call goes to QQ's servers to check the openid or fetch the profile.
        String openId = request.text("openid");
        if (openId == null || openId.isEmpty()) {
            throw new Fail("QQ授权信息无效！");
        }
        JSONObject info = qqUsers.get(openId);
        if (info == null) {
            info = new JSONObject(true);
            qqUsers.put(openId, info);
        }
        info.putAll(request.fields);
        info.remove("userId");
        info.remove("recruiterId");
        return ok("授权成功！", info);
    }

    private String aliSigned(TreeMap<String, String> params) throws Exception {
        if (aliKey == null) {
            // The key pair is made on the first signing and lasts only as long as this Api object.
            // Alipay verifies app signatures with the public key registered for the app, so it
            // accepts neither these order strings nor the sign-in info from aliAuthInfo.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            aliKey = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(aliKey.getPrivate());
        signature.update(join(params, false).getBytes(StandardCharsets.UTF_8));
        return join(params, true) + "&sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "UTF-8");
    }

    private static String join(Map<String, String> params, boolean encode) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(builder.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(entry.getValue(), "UTF-8") : entry.getValue());
        }
        return builder.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte octet : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                builder.append(String.format("%02x", octet));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
