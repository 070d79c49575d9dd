/*
 * Robolectric tests that drive the app's file pickers end to end. A made-up picker result is fed
 * to RecordVideoActivity or BrowserActivity, and the test then checks what the in-test server
 * stored or what the web page was told. mp4 builds a minimal video whose header says 2.5 s, picked
 * serves bytes through the shadow content resolver, and newest looks for the posted record. The
 * successful paths check that the uploaded bytes come back unchanged from the stored URL. The last
 * test checks that a missing file and an unreadable large video each end in an alert, with no
 * progress dialog left open.
 */
package com.bravivio.hzz.upload;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.BrowserActivity;
import com.bravivio.hzz.activity.RecordVideoActivity;
import com.bravivio.hzz.activity.RecruiterMainActivity;
import com.bravivio.hzz.activity.UserMainActivity;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The record screen's and BrowserActivity's pickers: files picked on the record and browser screens reach the server. */
public class UploadTest extends AppTestBase {

    /** A tiny MP4 (ftyp + moov/mvhd) lasting 2.5 s. */
    static byte[] mp4() {
        // 56 bytes in all. The first 16 are an ftyp box: size, type, brand and a zero minor
        // version. The other 40 are a moov box holding a 32-byte mvhd: version and flags 0,
        // creation and modification times 0, timescale 1000 and duration 2500, so 2500 / 1000 =
        // 2.5 s.
        ByteBuffer b = ByteBuffer.allocate(56).putInt(16).put("ftypisom".getBytes()).putInt(0);
        b.putInt(40).put("moov".getBytes()).putInt(32).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2500);
        return b.array();
    }

    /** The picker's answer: a content Uri served by the content resolver (unserved when bytes is null). */
    static Intent picked(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://picker/" + name);
        // Without registered bytes the Uri cannot be read, which the last test uses to cause the
        // file-choice failure.
        if (bytes != null) shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return new Intent().setData(uri);
    }

    /** The newest server record whose key holds this id. */
    static JSONObject newest(IntFunction<JSONObject> records, String key, int id) {
        // Walks ids from 500 down to 1 and takes the first non-null record whose key matches, so
        // "newest" means the highest id. Ids above 500 are never looked at, and get throws
        // NoSuchElementException when nothing matches, failing the test.
        return IntStream.range(0, 500).mapToObj(i -> records.apply(500 - i)).filter(o -> o != null && o.getIntValue(key) == id).findFirst().get();
    }

    /** Whether a progress dialog is still on screen. */
    static boolean progressShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Main screen camera button -> record screen -> its upload button picks an mp4 -> posted by the main screen. */
    void postVideo(Class<? extends Activity> mainClass, Facing facing) throws Exception {
        AppUtils.setMapLocation(new AMapLocation(""));
        Activity main = Robolectric.buildActivity(mainClass).setup().get();
        main.findViewById(R.id.imgCamera).performClick();
        // Camera and audio are granted before the record screen is built, as for a user who
        // already allowed them; the last test grants nothing and sees the screen request exactly
        // these two.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The record screen is built from the intent the camera button started, so it gets the
        // main screen's extras; the facing check shows the user screen asks for the front camera
        // and the recruiter screen for the back.
        RecordVideoActivity rec = Robolectric.buildActivity(RecordVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(facing, ((CameraView) rec.findViewById(R.id.cameraView)).getFacing());
        rec.findViewById(R.id.btnUpload).performClick();
        IntentForResult pick = shadowOf(rec).getNextStartedActivityForResult();
        assertEquals(BrowserActivity.SELECT_VIDEO_FILE, pick.requestCode);
        assertEquals("video/mp4", pick.intent.getType());
        // Answering the picker's own intent with RESULT_OK and a served content Uri acts as the
        // user choosing a.mp4.
        shadowOf(rec).receiveResult(pick.intent, Activity.RESULT_OK, picked("a.mp4", mp4()));
        assertTrue(waitFor(() -> "视频发布成功！".equals(alert())));
        // After posting, the record screen finishes and no web bridge response is left pending.
        assertTrue(rec.isFinishing());
        assertNull(WebJavaScript.webResponse);
    }

    @Test
    public void pickedVideoReachesServerAndMainScreenPostsIt() throws Exception {
        user(1);
        postVideo(UserMainActivity.class, Facing.FRONT);
        // server::want and server::job look a record up by id, so newest finds the one just posted
        // by this user or recruiter.
        JSONObject want = newest(server::want, "userId", 1);
        assertArrayEquals(mp4(), IOUtils.toByteArray(new URL(want.getString("videoFile")))); // small enough: sent unchanged
        assertEquals("2.5", want.getString("videoDuration"));

        // The user is cleared before the recruiter is seeded, so the second run acts only as the
        // recruiter.
        HZZApplication.setUser(null);
        recruiter(1);
        postVideo(RecruiterMainActivity.class, Facing.BACK);
        JSONObject job = newest(server::job, "recruiterId", 1);
        assertArrayEquals(mp4(), IOUtils.toByteArray(new URL(job.getString("jobVideo"))));
        assertEquals("2.5", job.getString("videoDuration"));
    }

    @Test
    public void pickedDocumentAndVideoUploadFromBrowser() throws Exception {
        user(2);
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra(BravivioBrowserActivity.EXTRA_URL, "file:///android_asset/pages/resume.html")).setup().get();
        BravivioWebView web = b.findViewById(R.id.webView);
        WebView page = (WebView) web.getView();
        BravivioBaseJavaScript js = web.getBravivioBaseJavaScript();
        // Arguments go in as a JSON array string, and "cb" names the page callback that receives
        // the answer.
        js.call("uploadFile", "[\"false\"]", "cb");
        // The picker may be opened asynchronously; peek waits for the intent without taking it off
        // the queue.
        waitFor(() -> shadowOf(b).peekNextStartedActivityForResult() != null);
        IntentForResult pick = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(BrowserActivity.SELECT_FILE, pick.requestCode);
        // A file Uri to a path that does not exist gets the file-missing alert at once, before any
        // upload.
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nope/cv.pdf"))));
        assertEquals("文件不存在！", alert());
        // The reload count before the real pick, so the wait below can see the reload a successful
        // upload causes.
        int reloads = shadowOf(page).getReloadInvocations();
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, picked("cv.pdf", "%PDF-1.4".getBytes()));
        assertTrue(waitFor(() -> shadowOf(page).getReloadInvocations() > reloads));
        // The server keeps uploads in the user's _files array; its first entry must have the
        // picked name and the exact bytes.
        JSONObject file = server.user(2).getJSONArray("_files").getJSONObject(0);
        assertEquals("cv.pdf", file.getString("fileName"));
        assertArrayEquals("%PDF-1.4".getBytes(), IOUtils.toByteArray(new URL(file.getString("fileUrl"))));

        js.call("uploadVideo", "[]", "cb");
        waitFor(() -> shadowOf(b).peekNextStartedActivityForResult() != null);
        pick = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(BrowserActivity.SELECT_VIDEO_FILE, pick.requestCode);
        shadowOf(b).receiveResult(pick.intent, Activity.RESULT_OK, picked("v.mp4", mp4()));
        assertTrue(waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:cb(true,")));
        // The answer arrives as a javascript: URL calling cb(true, {...}); the regex strips that
        // wrapper and leaves the JSON object.
        JSONObject answer = JSON.parseObject(shadowOf(page).getLastLoadedUrl().replaceAll("^javascript:cb\\(true,|\\)$", ""));
        assertEquals(2.5, answer.getDoubleValue("duration"), 0);
        assertEquals("", answer.getString("thumbUrl"));
        assertArrayEquals(mp4(), IOUtils.toByteArray(new URL(answer.getString("url"))));
        assertNull(WebJavaScript.webResponse);
    }

    @Test
    public void missingFileAndFailedCompressionAreAnswered() throws Exception {
        recruiter(2);
        RecordVideoActivity rec = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
        // With nothing granted, the record screen requests camera and then audio.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, shadowOf(rec).getLastRequestedPermission().requestedPermissions);
        rec.findViewById(R.id.btnUpload).performClick();
        Intent pick = shadowOf(rec).getNextStartedActivityForResult().intent;
        // picked with null registers no stream, so reading the Uri fails and the file-choice
        // failure alert appears.
        shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, picked("gone.mp4", null));
        assertEquals("文件选择失败！请稍后重试！", alert());

        // Over 10 MB, so compressed; the platform cannot read it (as a device with a broken file).
        File big = File.createTempFile("big", ".mp4");
        // 11 << 20 = 11 × 1048576 = 11534336 bytes.
        Files.write(big.toPath(), new byte[11 << 20]);
        // Every file-descriptor read through the shadow data source now throws, so the compression
        // step fails; finally resets the transform and deletes the temp file so later tests are
        // not affected.
        DataSource.setFileDescriptorTransform((fd, offset) -> { throw new IllegalStateException("无法读取视频"); });
        try {
            shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
            assertTrue(waitFor(() -> String.valueOf(alert()).startsWith("视频处理失败！")));
            // The failure must also close the progress dialog, not leave it showing.
            assertFalse(progressShown());
            // the same on the browser screen's video picker
            BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                    .putExtra(BravivioBrowserActivity.EXTRA_URL, "file:///android_asset/pages/resume.html")).setup().get();
            ((BravivioWebView) b.findViewById(R.id.webView)).getBravivioBaseJavaScript().call("uploadVideo", "[]", "cb");
            // Draining the main looper runs the bridge call, so its permission requests and picker
            // intent are queued before the loop reads them.
            ShadowLooper.idleMainLooper();
            IntentForResult video;
            while ((video = shadowOf(b).getNextStartedActivityForResult()).requestCode != BrowserActivity.SELECT_VIDEO_FILE) ; // after the permission requests
            shadowOf(b).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
            assertTrue(waitFor(() -> String.valueOf(alert()).startsWith("视频处理失败！"))); // the progress was the latest till then
            assertFalse(progressShown());
        } finally {
            DataSource.reset();
            big.delete();
        }
        // Neither failure finishes the record screen.
        assertFalse(rec.isFinishing());
    }
}
