package com.bravivio.hzz;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bravivio.hzz.backend.BackendServer;
import com.bravivio.hzz.server.ServerRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the backend stand-in on 127.0.0.1, points the app at it, gives
 * the device a GPS fix, launches the manifest's launcher activity under Robolectric, prints every
 * screen it reaches with its visible texts and saves a PNG of the last one under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
        ServerRequest.mainUrl = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Enables GPS, grants location and feeds one fix; call each simulated second. */
    public static void gpsFix(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        ShadowLocationManager slm = shadowOf(lm);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        slm.simulateLocation(l);
    }

    /** One simulated second with a GPS fix; AMap and OkHttp answer from their own threads: real time for them too. */
    public static void tick() throws InterruptedException {
        gpsFix(30.2741, 120.1551);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Runs the app from its launcher until it opens another screen, then the given simulated seconds
     * more (a minute at most in all), and returns the screens reached.
     */
    public static List<Activity> run(int seconds, boolean print) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        gpsFix(30.2741, 120.1551);
        screens.add(start(launch, print));
        for (int i = 0; i < 60 && (screens.size() == 1 || seconds-- > 0); i++) {
            tick();
            Intent next; // activities and the application share one queue of started screens
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.resolveActivity(app.getPackageManager()) == null) {
                    continue; // e.g. the system's permission request
                }
                screens.add(start(next, print));
            }
        }
        return screens;
    }

    private static Activity start(Intent intent, boolean print) {
        try {
            String name = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            if (print) {
                List<String> texts = new ArrayList<>();
                texts(a.getWindow().getDecorView(), texts);
                System.out.println("Screen: " + cls.getSimpleName() + " " + texts);
            }
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void texts(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static File savePng(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        List<Activity> screens = run(10, true);
        Activity last = screens.get(screens.size() - 1);
        System.out.println("Last screen: " + last.getClass().getSimpleName() + ", saved " + savePng(last, "last-screen.png"));
    }
}
