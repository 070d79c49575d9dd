package com.bravivio.hzz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;
import com.bravivio.hzz.activity.BrowserActivity;
import com.bravivio.hzz.backend.BackendServer;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.bravivio.android.base.activity.BravivioBrowserActivity.EXTRA_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the real HZZApplication against the backend stand-in; statics are reset after each test
 * (not before: the application registers its own EventBus subscribers at start). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
        ServerRequest.mainUrl = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetSession() throws Exception {
        HZZApplication.setUser(null);
        HZZApplication.setRecruiter(null);
        PHConfig.setOnPushListener(null); // set by the main screens
        for (Field f : new Field[]{EventBus.class.getDeclaredField("defaultInstance"), JPushTagAliasUtils.class.getDeclaredField("pushTagAliasUtils")}) {
            f.setAccessible(true);
            f.set(null, null); // the push utils keep their first caller's context: each test has a new application
        }
    }

    /** Lets OkHttp and AMap threads work in real time while the main looper runs, until done. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    /** Feeds a GPS fix each simulated second until done (AMap answers after a few). */
    public static boolean located(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            StartProgram.tick();
        }
        return done.getAsBoolean();
    }

    /** Signs in as the server's job seeker / recruiter with this id. */
    public static UserEntity user(int id) {
        return HZZApplication.setUser(server.user(id).toJavaObject(UserEntity.class));
    }

    public static RecruiterEntity recruiter(int id) {
        return HZZApplication.setRecruiter(server.recruiter(id).toJavaObject(RecruiterEntity.class));
    }

    /** The next screen the app started, null when none. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next screen started: checks its class, returns its intent. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent i = next();
        assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    /** The URL of the next browser screen started. */
    public static String url() {
        return started(BrowserActivity.class).getStringExtra(EXTRA_URL);
    }

    /** WeChat's answer as WeChat sends it: Resp.toBundle through the SDK's MMessageActV2 into the app's entry activity. */
    public static Activity wxAnswer(BaseResp resp, Class<? extends Activity> entry) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle b = new Bundle();
        resp.toBundle(b);
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args a = new MMessageActV2.Args();
        a.targetPkgName = app.getPackageName();
        a.targetClassName = entry.getName();
        a.content = "weixin://sendresp";
        a.bundle = b;
        while (next() != null) ;
        assertTrue(MMessageActV2.send(app, a));
        return Robolectric.buildActivity(entry, next()).setup().get();
    }

    /** WeChat's answer to an authorisation request. */
    public static Activity wxAuth(int err, String code) {
        SendAuth.Resp r = new SendAuth.Resp();
        r.errCode = err;
        r.code = code;
        return wxAnswer(r, WXEntryActivity.class);
    }

    /** The push alias the app gave the JPush service. */
    public static String alias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null);
    }

    /** Presses the latest alert's positive button. */
    public static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The latest alert's message, null when none. */
    public static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }
}
