/*
 * Stand-in for the app's API server (the real one cannot be had): a small working replacement on
 * the JDK's com.sun.net.httpserver, started in-process by tests and by the start command.
 * Contract: POST form-urlencoded or multipart/form-data, header "token" required, reply
 * {"success":bool,"message":"...","data":...}; uploaded files are served back at GET files/NAME.
 * Seed data: stubs/server/seed.json (relative to the project dir, or -Dhzz.seed=PATH).
 */
package com.bravivio.hzz.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

    private HttpServer http;
    private ExecutorService pool;
    private File dir;
    private Api api;
    private volatile JSONObject last;

    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer();
        s.dir = Files.createTempDirectory("hzz-backend").toFile();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        s.http.createContext("/", s);
        s.http.setExecutor(s.pool = Executors.newCachedThreadPool());
        s.api = new Api(s.dir, s.url());
        s.api.load(new File(System.getProperty("hzz.seed", "stubs/server/seed.json")));
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.url()); // the server's threads keep running
    }

    /** "http://127.0.0.1:PORT/", to be assigned to ServerRequest.mainUrl. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        FileUtils.deleteQuietly(dir);
    }

    // ---- test hooks ----

    /** The last API request: {path, token, fields}. */
    public JSONObject lastRequest() {
        return last;
    }

    /** The last SMS code sent to this phone by user/sendCode (null when none is pending). */
    public String lastCode(String phone) {
        synchronized (api) { return api.codes.get(phone); }
    }

    /** Issues a one-time WeChat / Alipay authorisation code standing for this third-party account. */
    public String authCode(String openId) {
        synchronized (api) { return api.authCode(openId); }
    }

    /** Sets the password (stored as MD5) of the job seeker with this phone, making the account if needed. */
    public void setUserPassword(String phone, String password) {
        synchronized (api) { api.account(false, phone).put("_pwd", Api.md5(password)); }
    }

    public void setBalance(int recruiterId, double balance) {
        synchronized (api) { api.recruiters.get(recruiterId).put("_balance", balance); }
    }

    /** Price of seeing a job seeker's details (job/want/checkSee); 0 makes it free. */
    public void setSeePrice(double price) {
        synchronized (api) { api.seePrice = price; }
    }

    /** Marks a job/want record as already paid for by this recruiter. */
    public void markSeen(int recruiterId, int wantId) {
        synchronized (api) { api.seen.add("r" + recruiterId + ":" + wantId); }
    }

    /** Answer of mobile/check. */
    public void setVersion(int versionCode, String versionName, String url, String content) {
        synchronized (api) {
            api.version.fluentPut("versionCode", versionCode).fluentPut("versionName", versionName).fluentPut("url", url).fluentPut("content", content);
        }
    }

    /** Live records (server-only keys start with "_"): user / recruiter by id, job/send, job/want, order by code. */
    public JSONObject user(int id) { return api.users.get(id); }
    public JSONObject recruiter(int id) { return api.recruiters.get(id); }
    public JSONObject job(int id) { return api.jobs.get(id); }
    public JSONObject want(int id) { return api.wants.get(id); }
    public JSONObject order(String code) { return api.orders.get(code); }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") && !"POST".equals(x.getRequestMethod())) {
                serve(x, path.substring(6));
                return;
            }
            Api.Req r = parse(x);
            JSONObject res;
            int status = 200;
            String token = x.getRequestHeaders().getFirst("token");
            last = new JSONObject(true).fluentPut("path", path).fluentPut("token", token).fluentPut("fields", r.f);
            if (token == null || token.trim().isEmpty()) {
                res = Api.reply(false, "未登录！", null);
            } else {
                synchronized (api) {
                    try {
                        res = api.call(path, r);
                    } catch (Api.Fail f) {
                        res = Api.reply(false, f.getMessage(), null);
                        if (f.getMessage().startsWith("接口不存在")) status = 404;
                    }
                }
            }
            System.out.println("[backend] " + path + " " + r.f + (r.files.isEmpty() ? "" : " files=" + r.files.keySet())
                    + " -> " + res.get("success") + " " + res.get("message"));
            byte[] b = JSON.toJSONString(res, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    private void serve(HttpExchange x, String name) throws IOException {
        File f = new File(dir, name);
        if (!name.matches("[\\w.-]+") || !f.isFile()) {
            x.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        x.getResponseHeaders().set("Content-Type", type != null ? type : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        x.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        FileUtils.copyFile(f, x.getResponseBody());
    }

    private static final Pattern ATTR = Pattern.compile("(?:^|[;\\s])(name|filename)=\"([^\"]*)\"");

    private static Api.Req parse(HttpExchange x) throws IOException {
        Api.Req r = new Api.Req();
        byte[] body = IOUtils.toByteArray(x.getRequestBody());
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || !ct.startsWith("multipart/")) {
            form(new String(body, StandardCharsets.UTF_8), r);
            return r;
        }
        byte[] d = ("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = indexOf(body, d, 0); i >= 0; ) {
            int s = i + d.length + 2, e = indexOf(body, d, s), h = indexOf(body, "\r\n\r\n".getBytes(), s);
            if (e < 0 || h < 0 || h > e) break;
            Map<String, String> a = new HashMap<>();
            Matcher m = ATTR.matcher(new String(body, s, h - s, StandardCharsets.UTF_8));
            while (m.find()) a.put(m.group(1), m.group(2));
            byte[] v = Arrays.copyOfRange(body, h + 4, e - 2);
            if (a.containsKey("filename")) r.files.put(a.get("name"), new Object[]{a.get("filename"), v});
            else if (a.containsKey("name")) r.f.putIfAbsent(a.get("name"), new String(v, StandardCharsets.UTF_8));
            i = e;
        }
        return r;
    }

    private static void form(String s, Api.Req r) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.f.putIfAbsent(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
