/*
 * File helpers that turn a Uri into a readable local path, shrink large videos before upload,
 * classify URLs by extension, format byte counts and open a file in another app. When content has
 * no readable path, getPath copies it into the cache directory. compressVideo delivers every
 * outcome through one main-thread Handler, whether the file is small, transcoded or fails.
 */
package com.bravivio.android.base.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.BaseApplication;
import com.bravivio.android.base.listener.OnBravivioCompressListener;
import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    /**
     * 不超过此大小的视频直接上传，不再压缩
     */
    private static final long MAX_UPLOAD_SIZE = 10 * 1024 * 1024;

    /**
     * Entries are lowercase and have no dot, to match what getExtension returns.
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mov", "avi", "mkv", "flv", "wmv", "m4v", "webm");

    /**
     * 取得 Uri 对应的本地文件路径；没有文件路径的内容先复制到缓存目录。失败返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = index >= 0 ? cursor.getString(index) : null;
                // A DATA path is used only if it can be read; otherwise the display name is kept
                // for the copy below.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
                index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = index >= 0 ? cursor.getString(index) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // getName keeps only the last segment, so "a/b.jpg" becomes "b.jpg" and the copy lands
        // directly in the cache directory, replacing any earlier copy with the same name.
        File file = new File(context.getCacheDir(), new File(name == null ? "file" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            // Null covers a stream that cannot be opened as well as a copy error.
            return null;
        }
    }

    /**
     * 压缩视频用于上传，结果在主线程回调。小文件直接返回原路径
     */
    public static void compressVideo(final String path, final OnBravivioCompressListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // MAX_UPLOAD_SIZE is 10,485,760 bytes, and a file of exactly that length still passes
        // through uncompressed. Posting even this immediate answer keeps the callback on the main
        // thread and after this method returns.
        if (new File(path).length() <= MAX_UPLOAD_SIZE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(path);
                }
            });
            return;
        }
        // A millisecond timestamp in the name keeps successive outputs apart in the cache
        // directory.
        final File out = new File(BaseApplication.getAppContext().getCacheDir(), "VID" + System.currentTimeMillis() + ".mp4");
        try {
            // Passing the main-thread handler to setListenerHandler is what puts the
            // TranscoderListener callbacks on the main thread.
            Transcoder.into(out.getPath())
                    .addDataSource(path)
                    .setVideoTrackStrategy(DefaultVideoStrategy.atMost(720).build())
                    .setListenerHandler(handler)
                    .setListener(new TranscoderListener() {
                        @Override
                        public void onTranscodeProgress(double progress) {
                        }

                        @Override
                        public void onTranscodeCompleted(int successCode) {
                            // SUCCESS_NOT_NEEDED means the source needed no transcoding, so the
                            // original path is returned instead of the output path.
                            listener.onSuccess(successCode == Transcoder.SUCCESS_NOT_NEEDED ? path : out.getPath());
                        }

                        @Override
                        public void onTranscodeCanceled() {
                            listener.onFail("压缩已取消");
                        }

                        @Override
                        public void onTranscodeFailed(Throwable exception) {
                            // The partial output is deleted before the failure is reported.
                            out.delete();
                            listener.onFail(String.valueOf(exception.getMessage()));
                        }
                    }).transcode();
        } catch (final Exception e) {
            // Errors thrown while setting up, before transcoding starts, also reach the listener
            // through the main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(String.valueOf(e.getMessage()));
                }
            });
        }
    }

    private static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        String path = url.split("\\?")[0];
        int index = path.lastIndexOf('.');
        return index < 0 ? "" : path.substring(index + 1).toLowerCase();
    }

    public static boolean isImageUrl(String url) {
        return IMAGE_TYPES.contains(getExtension(url));
    }

    public static boolean isVideoUrl(String url) {
        return VIDEO_TYPES.contains(getExtension(url));
    }

    /**
     * 文件大小显示，如 512B、1.5KB、2.34MB
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives "1.5KB" and
        // 512 gives "512B". The "#.##" pattern drops trailing zeros and uses the default locale's
        // decimal separator.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + units[unit];
    }

    /**
     * 用系统中可以打开此类文件的应用打开
     */
    public static void openFile(Context context, File file) {
        // 不经 FileProvider 直接传 file:// 地址
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer, and the grant flag
        // lets the receiving app read the data Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Reached when no installed app accepts the intent.
            AIntent.doAlert("没有可以打开此文件的应用！");
        }
    }
}
