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

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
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
    private volatile JSONObject lastCall;

    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.dir = Files.createTempDirectory("hzz-backend").toFile();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.http.createContext("/", server);
        server.pool = Executors.newCachedThreadPool();
        server.http.setExecutor(server.pool);
        server.api = new Api(server.dir, server.url());
        server.api.load(new File(System.getProperty("hzz.seed", "stubs/server/seed.json")));
        server.http.start();
        return server;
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
        return lastCall;
    }

    /** The last SMS code sent to this phone by user/sendCode (null when none is pending). */
    public String lastCode(String phone) {
        synchronized (api) {
            return api.codes.get(phone);
        }
    }

    /** Issues a one-time WeChat / Alipay authorisation code standing for this third-party account. */
    public String authCode(String openId) {
        synchronized (api) {
            return api.authCode(openId);
        }
    }

    /** Sets the password (stored as MD5) of the job seeker with this phone, making the account if needed. */
    public void setUserPassword(String phone, String password) {
        synchronized (api) {
            api.account(false, phone).put("_pwd", Api.md5(password));
        }
    }

    public void setBalance(int recruiterId, double balance) {
        synchronized (api) {
            api.recruiters.get(recruiterId).put("_balance", balance);
        }
    }

    /** Price of seeing a job seeker's details (job/want/checkSee); 0 makes it free. */
    public void setSeePrice(double price) {
        synchronized (api) {
            api.seePrice = price;
        }
    }

    /** Marks a job/want record as already paid for by this recruiter. */
    public void markSeen(int recruiterId, int wantId) {
        synchronized (api) {
            api.seen.add("r" + recruiterId + ":" + wantId);
        }
    }

    /** Answer of mobile/check. */
    public void setVersion(int versionCode, String versionName, String url, String content) {
        synchronized (api) {
            api.version.fluentPut("versionCode", versionCode).fluentPut("versionName", versionName).fluentPut("url", url).fluentPut("content", content);
        }
    }

    /** Live records (server-only keys start with "_"): user / recruiter by id, job/send, job/want, order by code. */
    public JSONObject user(int id) {
        return api.users.get(id);
    }

    public JSONObject recruiter(int id) {
        return api.recruiters.get(id);
    }

    public JSONObject job(int id) {
        return api.jobs.get(id);
    }

    public JSONObject want(int id) {
        return api.wants.get(id);
    }

    public JSONObject order(String code) {
        return api.orders.get(code);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") && !"POST".equals(exchange.getRequestMethod())) {
                serve(exchange, path.substring(6));
                return;
            }
            Api.Request request = parse(exchange);
            JSONObject response;
            int status = 200;
            String token = exchange.getRequestHeaders().getFirst("token");
            lastCall = new JSONObject(true).fluentPut("path", path).fluentPut("token", token).fluentPut("fields", request.fields);
            if (token == null || token.trim().isEmpty()) {
                response = Api.reply(false, "未登录！", null);
            } else {
                synchronized (api) {
                    try {
                        response = api.call(path, request);
                    } catch (Api.Fail fail) {
                        response = Api.reply(false, fail.getMessage(), null);
                        if (fail.getMessage().startsWith("接口不存在")) {
                            status = 404;
                        }
                    }
                }
            }
            System.out.println("[backend] " + path + " " + request.fields + (request.files.isEmpty() ? "" : " files=" + request.files.keySet())
                    + " -> " + response.get("success") + " " + response.get("message"));
            byte[] body = JSON.toJSONString(response, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String name) throws IOException {
        File file = new File(dir, name);
        if (!name.matches("[\\w.-]+") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        FileUtils.copyFile(file, exchange.getResponseBody());
    }

    private static final Pattern ATTR = Pattern.compile("(?:^|[;\\s])(name|filename)=\"([^\"]*)\"");

    private static Api.Request parse(HttpExchange exchange) throws IOException {
        Api.Request request = new Api.Request();
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/")) {
            form(new String(body, StandardCharsets.UTF_8), request);
            return request;
        }
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = indexOf(body, delimiter, 0); i >= 0; ) {
            int partStart = i + delimiter.length + 2;
            int partEnd = indexOf(body, delimiter, partStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(), partStart);
            if (partEnd < 0 || headerEnd < 0 || headerEnd > partEnd) {
                break;
            }
            Map<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTR.matcher(new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8));
            while (matcher.find()) {
                attributes.put(matcher.group(1), matcher.group(2));
            }
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, partEnd - 2);
            if (attributes.containsKey("filename")) {
                request.files.put(attributes.get("name"), new Object[]{attributes.get("filename"), content});
            } else if (attributes.containsKey("name")) {
                request.fields.putIfAbsent(attributes.get("name"), new String(content, StandardCharsets.UTF_8));
            }
            i = partEnd;
        }
        return request;
    }

    private static void form(String body, Api.Request request) throws IOException {
        if (body == null || body.isEmpty()) {
            return;
        }
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                request.fields.putIfAbsent(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (matchesAt(data, pattern, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchesAt(byte[] data, byte[] pattern, int at) {
        for (int j = 0; j < pattern.length; j++) {
            if (data[at + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }
}
