/*
 * Tests that the app's video proxy keeps what it fetches. get opens a connection with an optional
 * Range header, asserts the status and returns the body. The test reads a clip once through the
 * proxy, stops the backend, then reads the clip again whole and in part.
 */
package com.bravivio.hzz.video;

import android.app.Application;

import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.backend.BackendServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.*;
import java.util.Arrays;

import static org.junit.Assert.*;

public class VideoProxyTest extends VideoTest {

    static byte[] get(String url, String range, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        // getResponseCode sends the request; checking the status before reading tells a 206
        // partial answer from a 200.
        assertEquals(status, c.getResponseCode());
        return IOUtils.toByteArray(c.getInputStream());
    }

    @Test
    public void proxyFetchesAVideoOnceThenServesItFromItsCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] clip = wav(1000);
        String proxied = HZZApplication.getProxy(app).getProxyUrl(upload("clip.wav", clip));
        assertArrayEquals(clip, get(proxied, null, 200));
        server.stop(); // the backend is gone: the cached copy answers, whole or in part
        try {
            assertArrayEquals(clip, get(proxied, null, 200));
            // The range is inclusive: 44 to 143 is 100 bytes, the same as copyOfRange(44, 144).
            assertArrayEquals(Arrays.copyOfRange(clip, 44, 144), get(proxied, "bytes=44-143", 206));
            assertEquals(1, new File(app.getFilesDir(), "Bravivio").list().length);
        } finally {
            // Restarted in finally, so later tests get a live backend.
            server = BackendServer.start();
        }
    }
}
