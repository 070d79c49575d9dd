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
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;

class Api {

    static class Req {
        final Map<String, String> f = new LinkedHashMap<>();
        final Map<String, Object[]> files = new HashMap<>(); // name -> {fileName, bytes}

        String s(String k) { return f.get(k); }

        int i(String k) { return (int) d(k); }

        double d(String k) {
            try {
                return Double.parseDouble(f.get(k).trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    static final int PAGE_SIZE = 10;
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    final Map<Integer, JSONObject> users = new LinkedHashMap<>(), recruiters = new LinkedHashMap<>(),
            jobs = new LinkedHashMap<>(), wants = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>(), auths = new HashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>(), files = new HashMap<>(), qqUsers = new HashMap<>();
    final Map<String, Integer> collects = new HashMap<>();
    final Set<String> praises = new HashSet<>(), seen = new HashSet<>();
    final JSONObject version = new JSONObject(true);
    double seePrice = 10;
    private final File dir;
    private final String base;
    private final SecureRandom rnd = new SecureRandom();
    private int seq;
    private KeyPair aliKey;

    Api(File dir, String base) {
        this.dir = dir;
        this.base = base;
        version.putAll(JSON.parseObject("{versionCode:1,versionName:'1.0.0',url:'" + base + "files/hzz.apk',content:''}"));
    }

    void load(File seed) throws IOException {
        JSONObject s = JSON.parseObject(FileUtils.readFileToString(seed, StandardCharsets.UTF_8), Feature.OrderedField);
        String[][] sets = {{"users", "userId"}, {"recruiters", "recruiterId"}, {"jobs", "jobId"}, {"wants", "jobId"}};
        List<Map<Integer, JSONObject>> maps = Arrays.asList(users, recruiters, jobs, wants);
        for (int i = 0; i < 4; i++) {
            for (Object o : s.getJSONArray(sets[i][0])) {
                JSONObject j = (JSONObject) o;
                fixUrls(j);
                maps.get(i).put(j.getInteger(sets[i][1]), j);
            }
        }
    }

    /** Seed paths "files/NAME" become server URLs; missing seed .png thumbnails are drawn,
     * missing seed videos become silent placeholders. */
    private void fixUrls(JSONObject j) throws IOException {
        for (Map.Entry<String, Object> e : j.entrySet()) {
            if (e.getValue() instanceof JSONObject) fixUrls((JSONObject) e.getValue());
            if (!(e.getValue() instanceof String) || !((String) e.getValue()).startsWith("files/")) continue;
            String v = (String) e.getValue();
            File f = new File(dir, v.substring(6));
            if (v.endsWith(".png") && !f.exists()) Media.png(f, v.hashCode());
            if (v.endsWith(".mp4") && !f.exists()) Media.wav(f);
            e.setValue(base + v);
        }
    }

    static JSONObject ok(String message, Object data) {
        return reply(true, message, data);
    }

    static JSONObject reply(boolean success, String message, Object data) {
        return new JSONObject(true).fluentPut("success", success).fluentPut("message", message).fluentPut("data", data);
    }

    JSONObject call(String p, Req r) throws Exception {
        switch (p) {
            case "user/sendCode": return sendCode(r.s("userPhone"));
            case "user/login": return login(false, r);
            case "recruiter/login": return login(true, r);
            case "user/wxLogin": return wxLogin(false, r);
            case "recruiter/wxLogin": return wxLogin(true, r);
            case "user/wxBind": return wxBind(false, r);
            case "recruiter/wxBind": return wxBind(true, r);
            case "user/info": return ok("", pub(me(false, r)));
            case "recruiter/info": return ok("", pub(me(true, r)));
            case "user/bindCode": return bindCode(me(false, r), r.s("inviteCode"));
            case "job/send/push": return push(false, r);
            case "job/want/push": return push(true, r);
            case "job/send/praise":
            case "job/send/checkPraise":
            case "job/send/delPraise": return praise(p.substring(9), me(false, r), jobs.get(r.i("jobId")));
            case "collect/add":
            case "collect/check":
            case "collect/delete": return collect(p.substring(8), "u" + me(false, r).get("userId"), r);
            case "collect/recruiter/add":
            case "collect/recruiter/check":
            case "collect/recruiter/delete": return collect(p.substring(18), "r" + me(true, r).get("recruiterId"), r);
            case "job/want/checkSee": return checkSee(me(true, r), r.i("jobId"));
            case "video/uploadVideo": return addVideo(false, r);
            case "video/recruiter/uploadVideo": return addVideo(true, r);
            case "pay/ali/app": return pay(true, r);
            case "pay/wx/app": return pay(false, r);
            case "upload": return upload(r);
            case "resume/addFile": return addFile(me(false, r), r);
            case "mobile/check": return ok("", version);
            case "mobile/link/checkWxAuthor": return linkUser(true, takeAuth(r.s("auth_code")));
            case "mobile/link/checkAliAuthor": return linkUser(false, takeAuth(r.s("auth_code")));
            case "mobile/link/doAliLogin": return aliAuthInfo();
            case "mobile/link/checkQqAuthor": return qqUser(r);
            default: throw new Fail("接口不存在：" + p);
        }
    }

    // ---- accounts ----

    private static String k(boolean rec) {
        return rec ? "recruiter" : "user";
    }

    private Map<Integer, JSONObject> m(boolean rec) {
        return rec ? recruiters : users;
    }

    /** The account named by the final param userId / recruiterId. */
    private JSONObject me(boolean rec, Req r) {
        JSONObject a = m(rec).get(r.i(k(rec) + "Id"));
        if (a == null) throw new Fail("请先登录！");
        return a;
    }

    private static JSONObject find(Map<Integer, JSONObject> m, String key, Object value) {
        for (JSONObject o : m.values()) if (value != null && value.equals(o.get(key))) return o;
        return null;
    }

    /** Copy without the server-only "_" keys. */
    static JSONObject pub(JSONObject a) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : a.entrySet()) if (!e.getKey().startsWith("_")) o.put(e.getKey(), e.getValue());
        return o;
    }

    static int next(Map<Integer, ?> m) {
        int n = 0;
        for (int i : m.keySet()) n = Math.max(n, i);
        return n + 1;
    }

    /** The account with this phone, made when missing (phone null: a WeChat account without phone). */
    JSONObject account(boolean rec, String phone) {
        String k = k(rec);
        JSONObject a = phone == null ? null : find(m(rec), k + "Phone", phone);
        if (a != null) return a;
        int id = next(m(rec));
        a = new JSONObject(true).fluentPut(k + "Id", id).fluentPut(k + "Phone", phone)
                .fluentPut(k + "NickName", phone == null ? "微信用户" + id : "用户" + phone.substring(phone.length() - 4))
                .fluentPut(k + "HeadImg", "").fluentPut(k + "Sex", 0).fluentPut(k + "SexStr", "未知").fluentPut(k + "DateTime", now(TIME));
        a.putAll(JSON.parseObject(rec ? "{recruiterRole:0,recruiterRoleStr:'个人',pushPercent:0,_balance:0.0}"
                : "{editResume:1,redMoney:0,takeRed:false}", Feature.OrderedField));
        if (!rec) {
            String code;
            do code = Long.toString(100000000L + rnd.nextInt(900000000), 36).toUpperCase().substring(0, 6);
            while (find(users, "inviteCode", code) != null);
            a.put("inviteCode", code);
        }
        m(rec).put(id, a);
        return a;
    }

    private JSONObject sendCode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) throw new Fail("请输入正确的手机号码！");
        String c = String.format("%04d", rnd.nextInt(10000));
        codes.put(phone, c);
        System.out.println("[SMS] " + phone + " 验证码：" + c);
        return ok("验证码已发送，请注意查收！", null);
    }

    private JSONObject login(boolean rec, Req r) {
        String k = k(rec), phone = r.s(k + "Phone");
        if (phone == null || phone.trim().isEmpty()) throw new Fail("请输入手机号码！");
        JSONObject a = find(m(rec), k + "Phone", phone);
        boolean made = a == null;
        if ("true".equals(r.s("auto"))) {
            // role switch: the caller is logged in under the other role with this same phone
            JSONObject other = m(!rec).get(r.i(k(!rec) + "Id"));
            if (other == null || !phone.equals(other.get(k(!rec) + "Phone"))) throw new Fail("身份验证失败，请重新登录！");
        } else if (r.s(k + "Password") != null) {
            if (a == null || !r.s(k + "Password").equalsIgnoreCase(a.getString("_pwd"))) throw new Fail("手机号码或密码错误！");
        } else {
            String c = r.s("code");
            if (c == null || c.isEmpty()) throw new Fail("请输入短信验证码！");
            if (!c.equals(codes.get(phone))) throw new Fail("验证码错误，请重新输入！");
            codes.remove(phone);
            JSONObject b = m(rec).get(r.i(k + "Id")); // bind id: attach this phone to that account
            if (b != null && b != a) {
                if (b.get(k + "Phone") != null) throw new Fail("该账号已绑定其他手机号码！");
                if (a == null) {
                    b.put(k + "Phone", phone);
                    a = b;
                } else {
                    // the phone already has an account: it takes over the WeChat id of the phone-less one
                    if (a.get("_wx") == null) a.put("_wx", b.get("_wx"));
                    m(rec).remove(b.getInteger(k + "Id"));
                }
                made = false;
            }
        }
        JSONObject out = pub(a == null ? account(rec, phone) : a);
        if (!rec) out.put("newUser", made);
        return ok("登录成功！", out);
    }

    String authCode(String openId) {
        String c = Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
        auths.put(c, openId);
        return c;
    }

    private String takeAuth(String code) {
        String open = code == null ? null : auths.remove(code);
        if (open == null) throw new Fail("授权码无效或已使用，请重新授权！");
        return open;
    }

    private JSONObject wxLogin(boolean rec, Req r) {
        String open = takeAuth(r.s("authorCode"));
        JSONObject a = find(m(rec), "_wx", open);
        if (a == null) {
            a = account(rec, null);
            a.put("_wx", open);
        }
        return ok("登录成功！", pub(a));
    }

    private JSONObject wxBind(boolean rec, Req r) {
        JSONObject a = me(rec, r);
        String open = takeAuth(r.s("authorCode"));
        JSONObject o = find(m(rec), "_wx", open);
        if (o != null && o != a) throw new Fail("该微信已绑定其他账号！");
        a.put("_wx", open);
        return ok("微信绑定成功！", pub(a));
    }

    private JSONObject bindCode(JSONObject a, String code) {
        if (code == null || code.trim().isEmpty()) throw new Fail("请输入邀请码！");
        if (a.get("_inviter") != null) throw new Fail("您已绑定过邀请码！");
        JSONObject o = find(users, "inviteCode", code.trim().toUpperCase());
        if (o == null) throw new Fail("邀请码不存在！");
        if (o == a) throw new Fail("不能绑定自己的邀请码！");
        a.put("_inviter", o.get("userId"));
        return ok("绑定成功！", null);
    }

    // ---- video lists ----

    private static final String[] AREA = {"province", "city", "area"};

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null") || s.equals("全国") || s.equals("全部") || s.equals("不限");
    }

    static int distance(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    /** job/send/push (jobs for job seekers) and job/want/push (job seekers' videos for recruiters). */
    private JSONObject push(boolean want, Req r) {
        double lat = r.d("latitude"), lng = r.d("longitude");
        boolean at = lat != 0 || lng != 0;
        JSONObject caller = m(want).get(r.i(k(want) + "Id"));
        if (caller != null && at) { // remember the caller's position for the videos it posts later
            JSONObject ad = new JSONObject(true);
            for (String key : AREA) if (!blank(r.s(key))) ad.put(key, r.s(key));
            caller.put("_address", ad.fluentPut("latitude", lat).fluentPut("longitude", lng));
        }
        String owner = want ? "user" : "recruiter";
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject j : (want ? wants : jobs).values()) {
            JSONObject ad = j.getJSONObject("address") == null ? new JSONObject() : j.getJSONObject("address");
            if (j.getIntValue("jobId") == r.i("startJobId") || j.get(want ? "videoFile" : "jobVideo") == null) continue;
            boolean match = true;
            for (String key : AREA) if (!blank(r.s(key)) && !r.s(key).equals(ad.get(key))) match = false;
            if (!match) continue;
            JSONObject o = pub(j);
            JSONObject who = m(!want).get(j.getInteger(owner + "Id"));
            o.put(owner, who == null ? null : pub(who));
            boolean has = at && ad.containsKey("latitude");
            int d = has ? distance(lat, lng, ad.getDoubleValue("latitude"), ad.getDoubleValue("longitude")) : 0;
            o.put("distance", d);
            double hot = want ? collectCount(j.getIntValue("userId")) : j.getIntValue("praiseCount");
            // "1" (热门): most praised / collected first; otherwise (推荐) nearest first, then newest
            o.put("_k", "1".equals(r.s("type")) ? -hot : at ? (has ? d : 1e12 - j.getIntValue("jobId")) : -j.getIntValue("jobId"));
            l.add(o);
        }
        l.sort((x, y) -> Double.compare(x.getDoubleValue("_k"), y.getDoubleValue("_k")));
        List<JSONObject> page = new ArrayList<>();
        int from = (Math.max(1, r.i("page")) - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(l.size(), from + PAGE_SIZE); i++) page.add(pub(l.get(i)));
        return ok("", page);
    }

    private int collectCount(int userId) {
        int n = 0;
        for (String key : collects.keySet()) if (key.endsWith(":3:" + userId)) n++;
        return n;
    }

    private JSONObject praise(String op, JSONObject user, JSONObject job) {
        if (job == null) throw new Fail("职位不存在！");
        String key = user.get("userId") + ":" + job.get("jobId");
        boolean has = praises.contains(key);
        if (op.equals("checkPraise")) return ok("", has ? 1 : 0);
        if (op.equals("praise") == has) throw new Fail(has ? "您已经点过赞了！" : "您还没有点赞！");
        if (has) praises.remove(key);
        else praises.add(key);
        job.put("praiseCount", job.getIntValue("praiseCount") + (has ? -1 : 1));
        return ok(has ? "已取消点赞！" : "点赞成功！", job.getIntValue("praiseCount"));
    }

    /** targetType 2: a job (by job seekers), 3: a job seeker (by recruiters). */
    private JSONObject collect(String op, String who, Req r) {
        int type = r.i("targetType"), id = r.i("targetId");
        Map<Integer, JSONObject> targets = type == 2 ? jobs : type == 3 ? users : null;
        if (targets == null || targets.get(id) == null) throw new Fail("收藏对象不存在！");
        String key = who + ":" + type + ":" + id;
        Integer c = collects.get(key);
        if (op.equals("check")) {
            if (c == null) throw new Fail("未收藏");
            return ok("已收藏", c);
        }
        if (op.equals("add") == (c != null)) throw new Fail(c != null ? "您已经收藏过了！" : "您还没有收藏！");
        if (c == null) collects.put(key, ++seq);
        else collects.remove(key);
        return ok(c == null ? "收藏成功！" : "已取消收藏！", c == null ? seq : c);
    }

    /** 0: free or already paid, 1: balance too low (recharge), 2: can pay (confirm). */
    private JSONObject checkSee(JSONObject rec, int wantId) {
        if (wants.get(wantId) == null) throw new Fail("该求职信息不存在！");
        if (seePrice <= 0 || seen.contains("r" + rec.get("recruiterId") + ":" + wantId)) return ok("", 0);
        double balance = rec.getDoubleValue("_balance");
        if (balance < seePrice) return ok("您的余额不足，查看求职者信息需" + money(seePrice) + "元，是否前往充值？", 1);
        return ok("查看求职者信息需支付" + money(seePrice) + "元（余额" + money(balance) + "元），是否确认查看？", 2);
    }

    private static String money(double v) {
        return new BigDecimal(String.valueOf(v)).stripTrailingZeros().toPlainString();
    }

    /** A job seeker's video becomes a job/want record, a recruiter's a job/send record. */
    private JSONObject addVideo(boolean rec, Req r) {
        JSONObject a = me(rec, r);
        String k = k(rec), video = r.s("videoFile"), image = r.s("videoImage") == null ? "" : r.s("videoImage");
        if (video == null || video.isEmpty()) throw new Fail("请上传视频！");
        Map<Integer, JSONObject> m = rec ? jobs : wants;
        JSONObject n = new JSONObject(true);
        for (JSONObject o : m.values()) if (a.get(k + "Id").equals(o.get(k + "Id"))) n.putAll(o); // details of the latest one
        if (n.isEmpty()) {
            n.put("jobName", rec ? "招聘职位" : "求职意向");
            n.put("jobSalaryMax", 0);
        }
        int id = next(m);
        n.put("jobId", id);
        n.put(k + "Id", a.get(k + "Id"));
        n.put(rec ? "jobVideo" : "videoFile", video);
        n.put(rec ? "jobThumbUrl" : "videoImage", image);
        n.put("videoDuration", r.s("videoDuration"));
        n.put("preHeight", files.containsKey(video) ? files.get(video).get("preHeight") : 240);
        n.put("jobDateTime", now(TIME));
        if (rec) n.put("praiseCount", 0);
        else {
            a.put("userVideo", video);
            a.put("videoThumbUrl", image);
        }
        if (a.get("_address") != null) n.put("address", a.get("_address"));
        m.put(id, n);
        return ok("视频发布成功！", pub(n));
    }

    // ---- files ----

    private JSONObject store(Req r) throws IOException {
        Object[] f = r.files.get("file");
        if (f == null) throw new Fail("请选择要上传的文件！");
        String fn = (String) f[0], ext = fn.matches(".*\\.[A-Za-z0-9]{1,5}") ? fn.substring(fn.lastIndexOf('.')) : "";
        String name = "f" + (++seq) + ext.toLowerCase();
        byte[] b = (byte[]) f[1];
        FileUtils.writeByteArrayToFile(new File(dir, name), b);
        JSONObject meta = Media.probe(b);
        int w = meta.getIntValue("w"), h = meta.getIntValue("h");
        meta.put("preHeight", w > 0 && h > 0 ? Math.max(160, Math.min(320, 180 * h / w)) : 240);
        meta.put("url", base + "files/" + name);
        meta.put("fileName", fn);
        files.put(meta.getString("url"), meta);
        return meta;
    }

    private JSONObject upload(Req r) throws IOException {
        JSONObject meta = store(r);
        return ok("上传成功！", new JSONObject(true).fluentPut("url", meta.get("url")).fluentPut("thumbUrl", "")
                .fluentPut("duration", meta.getDoubleValue("duration")));
    }

    private JSONObject addFile(JSONObject user, Req r) throws IOException {
        JSONObject meta = store(r);
        JSONArray list = user.getJSONArray("_files") == null ? new JSONArray() : user.getJSONArray("_files");
        list.add(new JSONObject(true).fluentPut("fileName", meta.get("fileName")).fluentPut("fileUrl", meta.get("url")));
        user.put("_files", list);
        return ok("上传成功！", list);
    }

    // ---- pay and third-party sign-in (no real provider: requests are signed with a stand-in key) ----

    private JSONObject pay(boolean ali, Req r) throws Exception {
        double amount = r.d("orderMoney");
        if (!(amount > 0)) throw new Fail("订单金额错误！");
        if (recruiters.get(r.i("recruiterId")) == null && users.get(r.i("userId")) == null) throw new Fail("请先登录！");
        String prefix = r.s("orderPrefix") == null ? "" : r.s("orderPrefix").replaceAll("\\W", "");
        String code = (prefix.isEmpty() ? "HZZ" : prefix) + now("yyyyMMddHHmmss") + (++seq);
        // orderState 0 = unpaid: no billing provider ever confirms an order here
        orders.put(code, new JSONObject(true).fluentPut("orderMoney", amount).fluentPut("payType", ali ? "ali" : "wx").fluentPut("orderState", 0));
        JSONObject d = new JSONObject(true).fluentPut("order", code);
        TreeMap<String, String> p;
        if (ali) {
            p = params("app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0");
            p.put("timestamp", now(TIME));
            p.put("notify_url", base + "pay/ali/notify");
            p.put("biz_content", new JSONObject(true).fluentPut("out_trade_no", code).fluentPut("total_amount", money(amount))
                    .fluentPut("subject", r.s("orderTitle")).fluentPut("product_code", "QUICK_MSECURITY_PAY").toJSONString());
            d.put("url", aliSigned(p));
        } else {
            p = params("appid=YOUR_WECHAT_APP_ID&partnerid=1900000109&package=Sign=WXPay&prepayid=wx" + code
                    + "&noncestr=" + Long.toHexString(rnd.nextLong() & Long.MAX_VALUE) + "&timestamp=" + System.currentTimeMillis() / 1000);
            p.put("sign", md5(join(p, false) + "&key=HZZBackendStandInWxPayApiKey0001").toUpperCase());
            d.put("wx", p);
        }
        return ok("订单创建成功！", d);
    }

    private JSONObject aliAuthInfo() throws Exception {
        TreeMap<String, String> p = params("apiname=com.alipay.account.auth&app_id=2021000000000000&app_name=mc"
                + "&auth_type=AUTHACCOUNT&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000"
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=" + now("yyyyMMddHHmmss") + (++seq));
        return ok("", aliSigned(p));
    }

    private static TreeMap<String, String> params(String query) {
        TreeMap<String, String> p = new TreeMap<>();
        for (String kv : query.split("&")) p.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        return p;
    }

    private JSONObject linkUser(boolean wx, String open) {
        String name = (wx ? "微信用户" : "支付宝用户") + open.substring(Math.max(0, open.length() - 4));
        return ok("授权成功！", wx ? new JSONObject(true).fluentPut("openid", open).fluentPut("unionid", open)
                .fluentPut("nickname", name).fluentPut("headimgurl", "")
                : new JSONObject(true).fluentPut("user_id", open).fluentPut("nick_name", name).fluentPut("avatar", ""));
    }

    private JSONObject qqUser(Req r) {
        String open = r.s("openid");
        if (open == null || open.isEmpty()) throw new Fail("QQ授权信息无效！");
        JSONObject q = qqUsers.computeIfAbsent(open, x -> new JSONObject(true));
        q.putAll(r.f);
        q.remove("userId");
        q.remove("recruiterId");
        return ok("授权成功！", q);
    }

    private String aliSigned(TreeMap<String, String> p) throws Exception {
        if (aliKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            aliKey = g.generateKeyPair();
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(aliKey.getPrivate());
        s.update(join(p, false).getBytes(StandardCharsets.UTF_8));
        return join(p, true) + "&sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(s.sign()), "UTF-8");
    }

    private static String join(Map<String, String> p, boolean encode) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet())
            b.append(b.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode ? URLEncoder.encode(e.getValue(), "UTF-8") : e.getValue());
        return b.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
