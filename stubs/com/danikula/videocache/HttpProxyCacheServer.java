// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache, not served here): a small
// local HTTP proxy on 127.0.0.1. The first request for a remote file downloads it whole into the cache
// folder; every request is then answered from the cached file, byte ranges included. The least recently
// used files are removed when the folder grows over the maximum size.
package com.danikula.videocache;

import android.content.Context;
import android.util.Log;

import com.danikula.videocache.headers.HeaderInjector;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpProxyCacheServer {

    private final Builder config;
    private final ServerSocket serverSocket;
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    private HttpProxyCacheServer(Builder config) {
        this.config = config;
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForRequests();
            }
        }, "VideoCacheServer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * This always returns the proxy URL, while the library's getProxyUrl gives a file URI once the
     * file is fully cached.
     */
    public String getProxyUrl(String url) {
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitForRequests() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Answers "GET /<encoded url>" with an optional "Range: bytes=start-[end]" header.
     */
    private void serve(Socket socket) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String url = URLDecoder.decode(in.readLine().split(" ")[1].substring(1), "UTF-8");
            long start = 0;
            long end = -1;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    String[] range = line.substring(13).trim().split("-");
                    start = Long.parseLong(range[0]);
                    end = range.length > 1 ? Long.parseLong(range[1]) : -1;
                }
            }
            // The whole file is downloaded before any byte is sent, while the library streams to
            // the player during the download.
            File file = cache(url);
            long length = file.length();
            end = end < 0 || end >= length ? length - 1 : end;
            boolean partial = start > 0 || end < length - 1;
            String mime = URLConnection.guessContentTypeFromName(url);
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            out.write(((partial ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n")
                    + "Accept-Ranges: bytes\r\n"
                    + "Content-Length: " + (end - start + 1) + "\r\n"
                    + (partial ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : "")
                    + "Content-Type: " + (mime == null ? "application/octet-stream" : mime) + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes("UTF-8"));
            try (InputStream data = new FileInputStream(file)) {
                data.skip(start);
                copy(data, out, end - start + 1);
            }
            out.flush();
        } catch (Exception e) {
            Log.w("HttpProxyCacheServer", "Error processing request", e);
        }
    }

    /**
     * The cached copy of url, downloaded on first use (one download at a time per url).
     */
    private File cache(String url) throws Exception {
        // The name is only the URL's MD5 in 32 hex digits; the library's default name generator
        // also keeps the URL's extension.
        File file = new File(config.cacheDirectory, String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))));
        locks.putIfAbsent(url, new Object());
        synchronized (locks.get(url)) {
            if (!file.exists()) {
                config.cacheDirectory.mkdirs();
                File download = new File(file.getPath() + ".download");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> header : config.headerInjector.addHeaders(url).entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                try (InputStream data = connection.getInputStream(); OutputStream out = new FileOutputStream(download)) {
                    copy(data, out, Long.MAX_VALUE);
                } finally {
                    connection.disconnect();
                }
                download.renameTo(file);
            }
            file.setLastModified(System.currentTimeMillis());
            trim(file);
        }
        return file;
    }

    private void trim(File inUse) {
        File[] files = config.cacheDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && !file.getName().endsWith(".download");
            }
        });
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                return Long.compare(first.lastModified(), second.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (File file : files) {
            if (total > config.maxCacheSize && !file.equals(inUse)) {
                total -= file.length();
                file.delete();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[8192];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read == -1) {
                return;
            }
            out.write(buffer, 0, read);
            count -= read;
        }
    }

    public static final class Builder {

        private File cacheDirectory;
        private long maxCacheSize;
        private HeaderInjector headerInjector;

        /**
         * The context is ignored and nothing gets a default, unlike the library, which defaults
         * the folder from the context, the size to 512 MB and the injector to an empty one; here
         * an unset injector fails in cache() and a size of 0 trims every other file.
         */
        public Builder(Context context) {
        }

        public Builder cacheDirectory(File file) {
            cacheDirectory = file;
            return this;
        }

        public Builder maxCacheSize(long maxSize) {
            maxCacheSize = maxSize;
            return this;
        }

        public Builder headerInjector(HeaderInjector headerInjector) {
            this.headerInjector = headerInjector;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
