/*
 * Records a video with the camera, or lets the user pick an mp4 from storage, then compresses and
 * uploads it and passes the server response to the callback held in WebJavaScript.webResponse
 * before closing. The camera listener hides the action buttons and runs the elapsed-time ticker
 * while recording. When a video is taken, the camera is closed and the file plays in the preview
 * container; reopening the camera hides the preview again. The overridden finish() only reopens
 * the camera while the preview is visible, so closing after a successful upload goes through
 * justFinish(). startTime and videoFile are shared between the listener, the ticker and the click
 * handler.
 */
package com.bravivio.hzz.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioCompressListener;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RecordVideoActivity extends BravivioBaseActivity {

    private CameraView  cameraView;
    private FrameLayout flPlayContainer;
    private VideoView   videoView;
    private TextView tvTime;
    /**
     * Wall-clock milliseconds when recording began; set in onVideoRecordingStart and read by the
     * timer to compute elapsed time.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_record_video);
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        flPlayContainer = findViewById(R.id.flPlayContainer);
        videoView = findViewById(R.id.videoView);
        tvTime = findViewById(R.id.tvTime);
        tvTime.setVisibility(View.GONE);
        cameraView = findViewById(R.id.cameraView);
        // Binding to the lifecycle owner ties the camera to the activity, and onResume and onPause
        // also open and close it explicitly.
        cameraView.setLifecycleOwner(this);

        // The front camera is chosen when a current user is set; otherwise the back camera is
        // used.
        if (HZZApplication.getCurrentUser() != null) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }
        cameraView.setUseDeviceOrientation(true);
        // The CameraView asks for its own permissions, and the answer comes back through
        // onRequestPermissionsResult below.
        cameraView.setRequestPermissions(true);
        cameraView.setVideoCodec(VideoCodec.H_264);
        cameraView.setVideoSize(SizeSelectors.biggest());

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                super.onCameraOpened(options);
                // Each camera open, including the reopen done by finish(), returns the screen to
                // record mode by hiding the preview and clearing the video source.
                flPlayContainer.setVisibility(View.GONE);
                videoView.setVideoURI(null);
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // Picking a file, switching cameras and closing are hidden for the length of a
                // recording and shown again in onVideoRecordingEnd.
                findViewById(R.id.btnUpload).setVisibility(View.GONE);
                findViewById(R.id.btnChange).setVisibility(View.GONE);
                findViewById(R.id.btnClose).setVisibility(View.GONE);
                startTime = System.currentTimeMillis();
                // Starts the ticker, which reschedules itself every 500 ms while a video is being
                // taken.
                handler.post(timer);
            }

            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();
                findViewById(R.id.btnUpload).setVisibility(View.VISIBLE);
                findViewById(R.id.btnChange).setVisibility(View.VISIBLE);
                findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
                tvTime.setVisibility(View.GONE);

                // Drops any pending tick so the hidden time label is not shown again.
                handler.removeCallbacks(timer);
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);

                // The camera is closed while the recorded file plays; finish() opens it again to
                // discard the preview.
                cameraView.close();
                flPlayContainer.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.fromFile(result.getFile()));
                videoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                    }
                });

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
                        float videoWidth = mp.getVideoWidth();
                        float videoHeight = mp.getVideoHeight();

                        // Scales the height to keep the video's aspect ratio at the view's current
                        // width; for example, a 1280x720 video in a 1080 px wide view gets 1080 *
                        // (720 / 1280) = 607 px.
                        videoParams.height = (int) (videoView.getWidth() * (videoHeight / videoWidth));
                        videoView.setLayoutParams(videoParams);
                        videoView.start();
                    }
                });
            }
        });
    }

    /**
     * Each tick shows whole elapsed seconds; for example, runTime 2500 ms gives 2500 / 1000 = 2 by
     * long division, shown as "2秒".
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            long runTime = System.currentTimeMillis() - startTime;
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(String.format("%d秒",NumberUtils.formatToInt(runTime / 1000)));
            // Stops rescheduling once recording has ended, so the loop dies without needing
            // removeCallbacks.
            if (cameraView.isTakingVideo()) {
                handler.postDelayed(timer, 500);
            }
        }
    };

    public void onClickByVideo(View view) {
        switch (view.getId()) {
            case R.id.btnUpload: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/mp4");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // The picked file comes back to onActivityResult under
                // BrowserActivity.SELECT_VIDEO_FILE.
                startActivityForResult(intent, BrowserActivity.SELECT_VIDEO_FILE);
            }
            break;
            case R.id.btnConfirm: {
                // Uploads the file written by the most recent start of recording.
                uploadFile(videoFile);
            }
            break;
            case R.id.btnStart: {
                ImageView btnStart = (ImageView) view;
                // Works as a toggle: the icon is swapped to show the next action, then the
                // recording is stopped or a new one started.
                if (cameraView.isTakingVideo()) {
                    btnStart.setImageResource(R.mipmap.icon_start_record);
                    cameraView.stopVideo();
                } else {
                    btnStart.setImageResource(R.mipmap.icon_stop_record);
                    // Each recording gets a new file under Bravivio/Video on external storage,
                    // named by the current time in milliseconds.
                    videoFile = new File(Environment.getExternalStorageDirectory().getPath(), "/Bravivio/Video/" + System.currentTimeMillis() + ".mp4");
                    cameraView.takeVideoSnapshot(videoFile);
                }
            }
            break;
            case R.id.btnChange: {
                // The camera cannot be switched mid-recording; a toast is shown instead.
                if (cameraView.isTakingVideo()) {
                    toast("正在录制视频中，不可切换！");
                } else {
                    cameraView.toggleFacing();
                }
            }
            break;
            case R.id.btnClose: {
                finish();
            }
            break;
        }
    }

    @Override
    public void finish() {
        // While a recorded video is previewed, closing or going back reopens the camera, which
        // hides the preview through onCameraOpened, instead of leaving. A second close then ends
        // the activity.
        if (flPlayContainer.getVisibility() == View.VISIBLE) {
            cameraView.open();
        } else {
            super.finish();
        }
    }

    /**
     * Bypasses the overridden finish() so the activity closes even while the preview is visible,
     * as needed after an upload.
     */
    private void justFinish(){
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraView.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false for an empty array, then ANDs in each result, so one denial blocks opening.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            allGranted = allGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        // An empty grantResults array (a request cancelled while another is pending) opens nothing,
        // or open() would request again and recurse. The camera is opened only if it is
        // not already open.
        if (allGranted && !cameraView.isOpened()) {
            cameraView.open();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resolves the picked URI to a file path; an empty path or a missing file shows an alert
        // and stops before upload.
        if (resultCode == RESULT_OK && requestCode == BrowserActivity.SELECT_VIDEO_FILE) {
            Uri uri = data.getData();
            String path = FileUtils.getPath(context, uri);

            if (StringUtils.isEmpty(path)) {
                alert("文件选择失败！请稍后重试！");
                return;
            }
            File file = new File(path);

            if (!file.exists()) {
                alert("文件不存在！");
                return;
            }
            uploadFile(file);
        }
    }

    private File videoFile;

    /**
     * Pauses playback, compresses the file, and posts the compressed file as the multipart field
     * "file" to mainUrl + "upload". On success the response entity goes to
     * WebJavaScript.webResponse and the activity closes; compression or upload failures only show
     * an alert.
     */
    private void uploadFile(File file) {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        showProgress("正在处理视频中，请稍后……");
        FileUtils.compressVideo(file.getPath(), new OnBravivioCompressListener() {
            @Override
            public void onSuccess(String path) {
                hideProgress();
                // Replaces the compression progress dialog with the upload one.
                RecordVideoActivity.this.showProgress("正在上传中，请稍后……");
                Map<String, Object> map = new HashMap<>();
                map.put("file", new File(path));
                OKHttpUtils.getInstance().post(ServerRequest.mainUrl + "upload", map, new SimpleHttpCallBack<BaseEntity>() {
                    @Override
                    public void onCallBackEntity(boolean isSuccess, String message, BaseEntity responseEntity) {
                        super.onCallBackEntity(isSuccess, message, responseEntity);
                        RecordVideoActivity.this.hideProgress();
                        if (isSuccess) {
                            if (WebJavaScript.webResponse != null) {
                                WebJavaScript.webResponse.callBack(true, responseEntity);
                                // Cleared after one use so a later upload cannot call a stale
                                // callback.
                                WebJavaScript.webResponse = null;
                            }
                            justFinish();
                        } else {
                            AIntent.doAlert(message);
                        }
                    }
                });
            }

            @Override
            public void onFail(String message) {
                RecordVideoActivity.this.hideProgress();
                alert("视频处理失败！" + message);
            }
        });
    }

}
