/*
 * Sets up the application at startup and keeps the logged-in user and recruiter as static caches
 * backed by shared preferences. Each is restored from preferences on its first read. Setting
 * either one also adds or removes its id as a fixed parameter in OKHttpUtils, so later requests
 * carry it. Before every HTTP request, a listener builds a fresh RSA-encrypted, Base64 token and
 * sends it in a token header. Video playback goes through one caching proxy per application
 * instance, built on first use.
 */
package com.bravivio.hzz;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.link.LConfig;
import com.bravivio.base.map.MConfig;
import com.bravivio.base.push.PHConfig;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.headers.HeaderInjector;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

public class HZZApplication extends BaseApplication {

    private HttpProxyCacheServer proxy;

    /**
     * Static cache of the logged-in user; null means either not loaded yet or logged out.
     */
    private static UserEntity user;

    public static UserEntity getCurrentUser() {
        // Restores from the stored JSON only when nothing is cached; going through setUser
        // rewrites the same JSON and re-registers userId as a request parameter.
        if (user == null && BaseAppUtils.memoryDataInfo.getString("UserInfo", null) != null) {
            setUser(JSON.parseObject(BaseAppUtils.memoryDataInfo.getString("UserInfo", null), UserEntity.class));
        }
        return user;
    }

    /**
     * Keeps cache, preferences and request parameter in step: a user stores its JSON and adds
     * userId, while null removes both; apply writes in the background.
     */
    public static UserEntity setUser(UserEntity user) {
        SharedPreferences.Editor editor = BaseAppUtils.memoryDataInfo.edit();
        HZZApplication.user = user;
        if (user != null) {
            editor.putString("UserInfo", JSON.toJSONString(user));
            OKHttpUtils.addFinalParams("userId", user.getUserId());
        } else {
            OKHttpUtils.removeFinalParams("userId");
            editor.remove("UserInfo");
        }
        editor.apply();
        return user;
    }

    /**
     * Follows the user pattern under the RecruiterInfo key and the recruiterId parameter.
     */
    private static RecruiterEntity recruiter;

    public static RecruiterEntity getRecruiter() {
        if (recruiter == null && BaseAppUtils.memoryDataInfo.getString("RecruiterInfo", null) != null) {
            setRecruiter(JSON.parseObject(BaseAppUtils.memoryDataInfo.getString("RecruiterInfo", null), RecruiterEntity.class));
        }
        return recruiter;
    }

    public static RecruiterEntity setRecruiter(RecruiterEntity recruiter) {
        SharedPreferences.Editor editor = BaseAppUtils.memoryDataInfo.edit();
        HZZApplication.recruiter = recruiter;
        if (recruiter != null) {
            editor.putString("RecruiterInfo", JSON.toJSONString(recruiter));
            OKHttpUtils.addFinalParams("recruiterId", recruiter.getRecruiterId());
        } else {
            OKHttpUtils.removeFinalParams("recruiterId");
            editor.remove("RecruiterInfo");
        }
        editor.apply();
        return recruiter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BaseRequest.checkVersionUrl = ServerRequest.mainUrl + "mobile/check";
        AConfig.setSlideMaxTouchX(DensityUtils.dip2px(50f));
        // Runs before each request, so every call gets a token with a new timestamp; when getToken
        // returns null or empty, the header is left out.
        OKHttpUtils.setOnRequestListener(new OKHttpUtils.OnRequestListener() {
            @Override
            public void onBeforeRequest(Request.Builder builder) {
                String token = getToken();
                if (StringUtils.isNotEmpty(token)) {
                    builder.header("token", token);
                }
            }
        });

        MConfig.initConfig(this);
        PHConfig.initConfig(this, true);
        LConfig.initConfig(this, ServerRequest.mainUrl, "YOUR_WECHAT_APP_ID");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }

    /**
     * 获取加密token
     */
    public static String getToken() {
        try {
            final String appSecret = "YOUR_APP_SECRET";
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            // The plaintext ends with the current time in milliseconds, so each token differs from
            // the last.
            byte[] source = (appSecret + "_android" + System.currentTimeMillis()).getBytes(Charset.forName("UTF-8"));

            int inputLen = source.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > 117) {
                    cache = cipher.doFinal(source, offSet, 117);
                } else {
                    cache = cipher.doFinal(source, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * 117;
            }
            byte[] encryptedData = out.toByteArray();
            out.close();
            // Base64 DEFAULT inserts line breaks, which are stripped so the value fits in a single
            // HTTP header.
            return Base64.encodeToString(encryptedData, Base64.DEFAULT).replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /***
     * 公钥
     */
    private static Key getPublicKey() {
        String publicKeyPem = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCOTpkpmAxPl5aLvGuOR4utXF/oiG1htzJ/q1BK01/DYnfKST+K3HkR00oLcnDX+4PbGL+wNWUnaZ0O3Bz9D1+KqODaPlbR7spVlH3JZsrKgb1Yb71iTMwD85qO9yNmhRT5xLb9zuEZmZlCJASC0fB5sKAF02w/xQsZi57cXTc5rwIDAQAB";
        try {
            // The string is Base64 of an X.509-encoded public key, which is parsed as RSA; on any
            // error the method returns null.
            byte[] publicBytes = Base64.decode(publicKeyPem, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public class UserAgentHeadersInjector implements HeaderInjector {
        @Override
        public Map<String, String> addHeaders(String url) {
            // Returns an empty map, so the proxy adds no extra headers.
            return new HashMap<>();
        }
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        // The context must belong to this application or the cast throws; the proxy is created on
        // the first call and reused afterwards.
        HZZApplication app = (HZZApplication) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        // Caps the cache at 1024*1024*1024 = 1,073,741,824 bytes (1 GiB), stored in a Bravivio
        // folder under the app's internal files directory.
        return new HttpProxyCacheServer.Builder(this)
                .headerInjector(new UserAgentHeadersInjector())
                .maxCacheSize(1024 * 1024 * 1024)
                .cacheDirectory(new File(getFilesDir().getAbsolutePath() + "/Bravivio"))
                .build();
    }
}
