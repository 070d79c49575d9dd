package com.bravivio.hzz;

import com.bravivio.hzz.backend.BackendServer;
import com.bravivio.hzz.server.ServerRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Lets OkHttp and AMap threads work in real time while the main looper runs, until done. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }
}
