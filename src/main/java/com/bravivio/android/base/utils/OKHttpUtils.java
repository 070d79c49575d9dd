/*
 * Sends POST form requests and downloads files through one shared OkHttpClient. post merges the
 * global finalParams with the call's params, builds a form or multipart body, can cache the raw
 * response per url and parameters, and hands the body to deliver. deliver parses the
 * success/message/data envelope, reads the data type from the callback's generic superclass and
 * calls back on the main thread. downFile streams a GET response to disk and reports progress on
 * the network thread. Both paths build requests through newRequest, so an OnRequestListener can
 * edit every outgoing request.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.entity.SimpleHttpCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POST 请求：表单参数（有 File 时为 multipart）加上全局参数，返回 {"success","message","data"}，
 * data 按回调声明的泛型解析后在主线程回调。
 */
public class OKHttpUtils {

    /**
     * Created lazily under the class lock in getInstance; the OkHttpClient lives in this instance
     * and is reused by every call.
     */
    private static OKHttpUtils instance;
    /**
     * Insertion-ordered and guarded by synchronizing on the map itself. These entries are copied
     * in first, so a per-call parameter with the same key overrides them.
     */
    private static final Map<String, Object> finalParams = new LinkedHashMap<>();
    /**
     * Static hook applied by newRequest to every request, downloads included.
     */
    private static OnRequestListener onRequestListener;

    /**
     * Allows 30 s to connect and 60 s for each read or write.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public static synchronized OKHttpUtils getInstance() {
        if (instance == null) {
            instance = new OKHttpUtils();
        }
        return instance;
    }

    /**
     * 每个请求都会带上的参数
     */
    public static void addFinalParams(String key, Object value) {
        synchronized (finalParams) {
            finalParams.put(key, value);
        }
    }

    public static void removeFinalParams(String key) {
        synchronized (finalParams) {
            finalParams.remove(key);
        }
    }

    public static void setOnRequestListener(OnRequestListener listener) {
        onRequestListener = listener;
    }

    /**
     * 解析 a=b&c=d 形式的参数
     */
    public static Map<String, Object> getUrlParams(String query) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (query == null) {
            return map;
        }
        // Example: "a=1&b&=x&c=d=e" gives {a=1, b="", c="d=e"}. A pair starting with "=" is
        // dropped, values are not URL-decoded, and a repeated key keeps its last value.
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                map.put(pair.substring(0, index), pair.substring(index + 1));
            } else if (pair.length() > 0) {
                map.put(pair, "");
            }
        }
        return map;
    }

    /**
     * 实体对象的属性作为参数
     */
    public void post(String url, Object bodyEntity, SimpleHttpCallBack<?> callBack) {
        // fastjson serializes the entity and reads it back as a JSONObject, which is a Map, so its
        // serialized fields become the parameters.
        post(url, JSON.parseObject(JSON.toJSONString(bodyEntity)), callBack);
    }

    public void post(String url, Map<String, Object> params, SimpleHttpCallBack<?> callBack) {
        // Neither stores nor reads the response cache.
        post(url, params, callBack, false, false);
    }

    /**
     * @param saveCache     成功的返回结果保存到本地
     * @param readCacheOnFail 请求失败时使用本地保存的结果
     */
    public void post(final String url, Map<String, Object> params, final SimpleHttpCallBack<?> callBack, final boolean saveCache, final boolean readCacheOnFail) {
        Map<String, Object> all;
        // Copying under the lock gives a stable snapshot while other threads change the global
        // parameters.
        synchronized (finalParams) {
            all = new LinkedHashMap<>(finalParams);
        }
        if (params != null) {
            all.putAll(params);
        }
        final String cacheKey = "HttpCache:" + url + all;
        Request request;
        try {
            // buildBody always returns a body, so every request from post is a POST. An invalid
            // url makes Request.Builder throw, which ends up here.
            request = newRequest(url, buildBody(all));
        } catch (Exception e) {
            e.printStackTrace();
            // A null body makes deliver report a failure carrying this message.
            deliver(callBack, null, "请求地址错误：" + url);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail("网络连接失败，请检查网络后重试！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading with string() also closes the body, and this covers the early return
                // below as well.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    fail("服务器繁忙，请稍后重试！（" + response.code() + "）");
                    return;
                }
                if (saveCache) {
                    // Any HTTP-success body is stored, even one whose success field is false.
                    BaseAppUtils.setCacheValue(cacheKey, body);
                }
                deliver(callBack, body, "数据解析失败！");
            }

            private void fail(String message) {
                // With readCacheOnFail and a stored body, the cached body is delivered instead of
                // the error. The callback then sees the cached success, message and data rather
                // than this message.
                String cache = readCacheOnFail ? BaseAppUtils.getCacheValue(cacheKey) : null;
                deliver(callBack, cache, message);
            }
        });
    }

    /**
     * body 为空时为 GET；发出前交给 OnRequestListener（如加 token 头）
     */
    private static Request newRequest(String url, RequestBody body) {
        // A null body leaves the builder at its default GET method, which is what downFile relies
        // on.
        Request.Builder builder = new Request.Builder().url(url);
        if (body != null) {
            builder.post(body);
        }
        if (onRequestListener != null) {
            onRequestListener.onBeforeRequest(builder);
        }
        return builder.build();
    }

    private static RequestBody buildBody(Map<String, Object> params) {
        boolean multipart = false;
        for (Object value : params.values()) {
            // A single File value anywhere switches the whole body to multipart.
            multipart |= value instanceof File;
        }
        if (!multipart) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are left out of both body forms; every other value is sent as
                // String.valueOf.
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return form.build();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof File) {
                File file = (File) value;
                // Each file is sent under its own name with a generic binary content type.
                builder.addFormDataPart(entry.getKey(), file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));
            } else if (value != null) {
                builder.addFormDataPart(entry.getKey(), String.valueOf(value));
            }
        }
        return builder.build();
    }

    /**
     * 解析返回内容并在主线程回调；body 为空或无法解析时按失败回调 errorMessage
     */
    private static void deliver(final SimpleHttpCallBack<?> callBack, String body, String errorMessage) {
        // Without a callback the result is dropped.
        if (callBack == null) {
            return;
        }
        boolean success = false;
        String message = errorMessage;
        Object data = null;
        JSONObject json = null;
        Type type = getType(callBack);
        try {
            if (body != null) {
                // The steps run in order, so a failure part-way keeps whatever was already read.
                // An unparseable body leaves success false and keeps errorMessage, while a bad
                // data field keeps the parsed success and message and leaves data null.
                json = JSON.parseObject(body);
                // A missing "success" field reads as false.
                success = json.getBooleanValue("success");
                message = json.getString("message");
                Object raw = json.get("data");
                // data is re-serialized and parsed into the declared type; for a callback typed
                // User, {"name":"a"} becomes a User.
                data = raw == null ? null : JSON.parseObject(JSON.toJSONString(raw), type);
            }
        } catch (Exception e) {
            // 无法解析时 data 为空；整个返回无法解析时按失败处理
        }
        // For a collection type such as List<User>, null data becomes an empty ArrayList, so list
        // callbacks get an empty list rather than null.
        if (data == null && type instanceof ParameterizedType
                && Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            data = new ArrayList<>();
        }
        final boolean finalSuccess = success;
        // A missing message is delivered as "".
        final String finalMessage = message == null ? "" : message;
        final Object finalData = data;
        // The parsed envelope is passed as the last argument, or null when none was parsed.
        final JSONObject flag = json;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onCallBack(finalSuccess, finalMessage, finalData, flag);
            }
        });
    }

    /**
     * 回调匿名子类声明的泛型类型，未声明时为 Object
     */
    private static Type getType(SimpleHttpCallBack<?> callBack) {
        // Walks up from the callback's runtime class until it finds a superclass declared as
        // SimpleHttpCallBack<X>; e.g. new SimpleHttpCallBack<List<User>>(){} yields List<User>.
        for (Class<?> c = callBack.getClass(); c != null && c != SimpleHttpCallBack.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType && ((ParameterizedType) superType).getRawType() == SimpleHttpCallBack.class) {
                Type type = ((ParameterizedType) superType).getActualTypeArguments()[0];
                // A type-variable or wildcard argument gives Object, so data stays the plain
                // parsed JSON value.
                return type instanceof Class || type instanceof ParameterizedType ? type : Object.class;
            }
        }
        return Object.class;
    }

    /**
     * 在后台线程下载文件到 localPath，过程中回调进度
     */
    public void downFile(Context context, String url, final String localPath, final HttpDownFileCallBack callBack) {
        Request request;
        try {
            request = newRequest(url, null);
        } catch (Exception e) {
            callBack.onDownFail("下载地址错误：" + url);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onDownFail("网络连接失败，请检查网络后重试！");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    callBack.onDownFail("文件下载失败！（" + response.code() + "）");
                    response.close();
                    return;
                }
                File file = new File(localPath);
                // Creates any missing parent directories; FileOutputStream then creates or
                // truncates the file itself.
                file.getParentFile().mkdirs();
                // contentLength is -1 when the server sends no length.
                long total = response.body().contentLength();
                long done = 0;
                boolean goOn = true;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while (goOn && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        // The callback's return value decides whether the next chunk is read.
                        goOn = callBack.onDownLoad(total, done, localPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On a read or write error, the partial file is removed before the failure is
                    // reported.
                    file.delete();
                    callBack.onDownFail("文件下载失败！" + e.getMessage());
                    return;
                }
                // Example: with total -1 and done 5000, the final call is onDownLoad(5000, 5000,
                // path).
                if (goOn && total != done) {
                    // 未知文件大小时，以实际下载的大小通知完成
                    callBack.onDownLoad(done, done, localPath);
                } else if (!goOn && done < total) {
                    // A download stopped by the callback short of a known total has its partial
                    // file deleted.
                    file.delete();
                }
            }
        });
    }

    public interface OnRequestListener {
        /**
         * Receives the builder before build(), so any headers or url changes made here apply to
         * the request that is sent.
         */
        void onBeforeRequest(Request.Builder builder);
    }

    /**
     * Both methods run on the network thread, except onDownFail for an invalid url, which runs on
     * the caller's thread. onDownLoad gets the total size and the bytes written so far after each
     * chunk.
     */
    public interface HttpDownFileCallBack {
        /**
         * 后台线程回调，返回 false 停止下载
         */
        boolean onDownLoad(long fileSize, long downloadedSize, String path);

        void onDownFail(String message);
    }
}
