/*
 * Video player for a list cell. It shows a thumbnail mask, builds an ExoPlayer lazily when the
 * mask is tapped, and renders into a TextureView sized to the video's aspect ratio. Instances
 * coordinate through EventBus string events: play posts "PlayVideo" plus its id, and each
 * registered instance with a different id releases its player. Host events for pause, resume,
 * destroy and targeted play drive pause, play and release. videoPlayState is read by those
 * handlers. Player callbacks move the view between playing with a polled progress bar and stopped
 * with the mask showing. Set the url and id before play.
 */
package com.bravivio.hzz.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SelfVideoView extends FrameLayout implements View.OnClickListener, VideoListener, Player.EventListener {

    /**
     * When this is null or empty, initDataSource returns at once, so play only sets the state and
     * posts its event.
     */
    private String videoUrl;
    private FrameLayout flMask;

    private Handler handler = new Handler();

    private ImageView imgVideoThumb;

    private AspectRatioFrameLayout contentFrame;
    private TextureView textureView;
    private SimpleExoPlayer player;

    private ProgressBar progressBar;

    /**
     * Run after the like animation on each double tap, if set.
     */
    private Runnable onDbClick;

    /**
     * Stays -1 until setVideoId is called; it forms the event names this view posts and answers,
     * so views with the same id never release each other.
     */
    private int videoId = -1;

    /**
     * Starts as NONE; the guards in pause and stop make repeat calls no-ops, and the bus handlers
     * read it to decide whether to act.
     */
    private VideoPlayState videoPlayState = VideoPlayState.NONE;

    public SelfVideoView(Context context) {
        super(context);
        initView();
    }

    public SelfVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelfVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_video, this);
        // Registered in every constructor, so every instance receives the string events handled in
        // onEvent. onDetachedFromWindow unregisters it and onAttachedToWindow registers it again.
        EventBus.getDefault().register(this);

        progressBar = findViewById(R.id.progressBar);
        contentFrame = findViewById(R.id.contentFrame);
        textureView = findViewById(R.id.textureView);

        flMask = findViewById(R.id.flMask);
        imgVideoThumb = findViewById(R.id.imgVideoThumb);

        flMask.setOnClickListener(this);


        RelativeLayout eventLayout = findViewById(R.id.flEvent);
        // Double taps on the event layer draw the heart at the tap point inside that layer and
        // then call onDbClick.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                LikeViewHelper.showLike(e, eventLayout);
                if (getOnDbClick() != null) {
                    getOnDbClick().run();
                }
                return super.onDoubleTap(e);
            }
        });

        eventLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Subscribe
    public void onEvent(String event) {
        // Example: with id 7, "PlayVideo7" is ignored and "PlayVideo12" releases this player.
        // "OnPlayVideo" events do not start with this prefix, so they fall through to the last
        // branch.
        if (event.startsWith("PlayVideo")) {
            if (!event.equals("PlayVideo" + videoId)) {
                release();
            }
        } else if (event.equals("OnDestroyVideo")) {
            release();
        } else if (event.equals("OnPauseVideo")) {
            // Only a playing view pauses and only a paused view resumes, so stopped or released
            // views stay as they are across host pause and resume.
            if (videoPlayState == VideoPlayState.PLAYING) {
                pause();
            }
        } else if (event.equals("OnResumeVideo")) {
            if (videoPlayState == VideoPlayState.PAUSE) {
                play();
            }
        } else if (event.equals("OnPlayVideo" + videoId)) {
            // Targeted play for this id, skipped when already playing.
            if (videoPlayState != VideoPlayState.PLAYING) {
                Log.d("STAG", "onEvent: " + event);
                play();
            }
        }
    }

    private void initDataSource() {
        try {
            // Returns early when a player exists, so after a stop or pause, play reuses it and
            // only resumes.
            if (StringUtils.isEmpty(videoUrl) || player != null) {
                return;
            }

            // Made visible again because release hides it.
            textureView.setVisibility(VISIBLE);

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(factory);

            player = new SimpleExoPlayer.Builder(getContext(), new DefaultRenderersFactory(getContext())).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build();
            ExoPlayer.VideoComponent component = player.getVideoComponent();
            if (component != null) {
                component.setVideoTextureView(textureView);
                component.addVideoListener(this);
            }

            player.addListener(this);

            // Produces DataSource instances through which media data is loaded.
            DefaultBandwidthMeter dataSourceBandwidthMeter = new DefaultBandwidthMeter();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                    Util.getUserAgent(getContext(), getContext().getApplicationInfo().name), dataSourceBandwidthMeter);

            // Loads from the url returned by the application's proxy rather than from videoUrl
            // directly.
            Uri contentUri = Uri.parse(HZZApplication.getProxy(getContext()).getProxyUrl(videoUrl));
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(contentUri);

            player.prepare(videoSource);

            // Prepared paused; play sets playWhenReady to true right after this returns.
            player.setPlayWhenReady(false);
        } catch (Exception ex) {
            // Failures while building are printed and release the half-built player, so the mask
            // shows again; play() still posts its event afterwards.
            ex.printStackTrace();
            release();
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private void updateProgress() {
        if (this.player == null) {
            return;
        }
        // The buffered percentage runs from 0 to 100; e.g. 40 percent of a 60000 ms duration gives
        // a secondary progress of 24000, in the same millisecond units as the progress and the max
        // set in playReady.
        double percent = (double) this.player.getBufferedPercentage() / 100;
        progressBar.setSecondaryProgress((int) ((int) this.player.getDuration() * percent));
        progressBar.setProgress((int) this.player.getCurrentPosition());
        progressBar.setVisibility(VISIBLE);
        // Polls every 50 ms until the state reaches Player.STATE_ENDED, then stops and shows
        // the mask again.
        if (this.player.getPlaybackState() != Player.STATE_ENDED) {
            postDelayed(progressUpdater, 50);
        } else {
            this.stop();
        }
    }

    public void play() {
        // The state is set before the player exists; if building the player fails, initDataSource
        // releases it and the state becomes RELEASE.
        videoPlayState = VideoPlayState.PLAYING;

        initDataSource();

        if (player != null) {
            player.setPlayWhenReady(true);
        }
        // Posted even when no player was built; other instances with different ids release theirs
        // on receiving it, and this one ignores its own.
        EventBus.getDefault().post("PlayVideo" + videoId);
        Log.d("STAG", "play: " + videoId);
    }

    public void showLoading() {
//        Todo 显示加载动画
    }

    public void hideLoading() {
//        Todo 取消显示加载动画
    }

    public void showLikeImage(float x, float y) {

    }

    public void pause() {
        if (videoPlayState == VideoPlayState.PAUSE) {
            return;
        }
        videoPlayState = VideoPlayState.PAUSE;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void stop() {
        if (videoPlayState == VideoPlayState.STOP) {
            return;
        }
        // Keeps the player but rewinds it and shows the mask, so a tap plays again from the start
        // through the existing player.
        videoPlayState = VideoPlayState.STOP;
        if (player != null) {
            player.setPlayWhenReady(false);
            player.seekTo(0);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(GONE);
        }

        showMask();
        hideLoading();
    }

    private void playReady() {
        // Ignored after stop, so a player callback arriving later does not hide the mask of a
        // stopped view.
        if (videoPlayState == VideoPlayState.STOP) {
            return;
        }
        // Both onLoadingChanged and onPlayerStateChanged call this; clearing the pending updater
        // first keeps one 50 ms polling chain, not two.
        removeCallbacks(progressUpdater);
        // The bar's max is the duration in milliseconds, matching the positions set in
        // updateProgress.
        progressBar.setMax((int) player.getDuration());
        updateProgress();
        hideMask();
    }

    public void showMask() {
        View mask = findViewById(R.id.flMask);
        if (mask == null) {
            return;
        }
        mask.setVisibility(VISIBLE);
    }

    public void hideMask() {
        View mask = findViewById(R.id.flMask);
        if (mask == null) {
            return;
        }
        mask.setVisibility(GONE);
    }

    public void release() {
        // The updater is removed first so no poll touches the player while it is released; stop
        // rewinds and shows the mask before the player is released and cleared.
        removeCallbacks(progressUpdater);

        stop();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.release();
            player = null;
        }
        if (textureView != null) {
            textureView.destroyDrawingCache();
            textureView.setVisibility(GONE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
        }
        // RELEASE is neither PAUSE nor PLAYING, so host pause and resume events leave the view
        // alone until a tap or a targeted play event calls play.
        videoPlayState = VideoPlayState.RELEASE;
        Log.d("STAG", "release: " + videoId);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.flMask) {
            play();
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Checks first because initView already registered this view when it was built, and
        // registering twice is not allowed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * A detached cell no longer hears the bus, so it gives up its player here too.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
        EventBus.getDefault().unregister(this);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        // The fallback reads videoUrl at call time, so call setVideoUrl first for it to apply.
        if (StringUtils.isEmpty(thumbUrl)) {
            thumbUrl = this.videoUrl;
        }
        ImageUtils.displayImage(imgVideoThumb, thumbUrl);
    }

    public int getVideoId() {
        return videoId;
    }

    public SelfVideoView setVideoId(int videoId) {
        this.videoId = videoId;
        return this;
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Example: 1920 by 1080 with square pixels gives about 1.78; with 90 or 270 degrees of
        // unapplied rotation the frame gets about 0.56 instead; a zero dimension falls back to 1.
        float videoAspectRatio = (height == 0 || width == 0) ? 1 : (width * pixelWidthHeightRatio) / height;
        // Apply the aspect ratio to the output AspectRatioFrameLayout.
        contentFrame.setAspectRatio(
                unappliedRotationDegrees == 90 || unappliedRotationDegrees == 270
                        ? (1 / videoAspectRatio) : videoAspectRatio);
        // Apply the texture rotation to the texture view.
        applyTextureViewRotation(textureView, unappliedRotationDegrees);
    }

    private void applyTextureViewRotation(TextureView textureView, int textureViewRotation) {
        float textureViewWidth = textureView.getWidth();
        float textureViewHeight = textureView.getHeight();
        // A size of zero means the view is not laid out yet, and zero rotation needs no transform,
        // so any earlier transform is cleared.
        if (textureViewWidth == 0 || textureViewHeight == 0 || textureViewRotation == 0) {
            textureView.setTransform(null);
        } else {
            Matrix transformMatrix = new Matrix();
            float pivotX = textureViewWidth / 2;
            float pivotY = textureViewHeight / 2;
            transformMatrix.postRotate(textureViewRotation, pivotX, pivotY);
            // After rotation, scale the rotated texture to fit the TextureView size.
            RectF originalTextureRect = new RectF(0, 0, textureViewWidth, textureViewHeight);
            RectF rotatedTextureRect = new RectF();
            transformMatrix.mapRect(rotatedTextureRect, originalTextureRect);
            // Example: a 1000 by 500 view rotated 90 degrees maps to a 500 by 1000 rect, so
            // scaling by 2 and 0.5 fits it back inside the view.
            transformMatrix.postScale(
                    textureViewWidth / rotatedTextureRect.width(),
                    textureViewHeight / rotatedTextureRect.height(),
                    pivotX, pivotY);
            textureView.setTransform(transformMatrix);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // The end of loading counts as ready as well, so the mask can be hidden either here or on
        // STATE_READY.
        if (!isLoading) {
            playReady();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // STATE_ENDED is not handled here; updateProgress detects it while polling and calls stop.
        if (playbackState == Player.STATE_READY) {
            playReady();
            hideLoading();
        } else if (playbackState == Player.STATE_BUFFERING) {
            showLoading();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // An error releases the failed player and shows the mask; a tap on it builds a new one.
        release();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    public Runnable getOnDbClick() {
        return onDbClick;
    }

    public SelfVideoView setOnDbClick(Runnable onDbClick) {
        this.onDbClick = onDbClick;
        return this;
    }

    public enum VideoPlayState {
        NONE, PAUSE, PLAYING, STOP, RELEASE
    }

}
