/*
 * A video view that plays one URL with an IJK player drawing onto a TextureView, layered with a
 * thumbnail, a play button, a waiting overlay, a fail mask and a horizontal progress bar. setUrl
 * chooses the play URL (http and https go through the proxy cache server) and loads the thumbnail.
 * onSurfaceTextureAvailable hands a Surface to the player, and a click on the action view starts
 * doPlay, which sets the data source and calls prepareAsync. onPrepared then sizes the view and
 * calls start. A Handler carries the playing state through four message codes, and playback needs
 * both a ready surface and a non-empty currPlayUrl. When the surface is destroyed the player is
 * torn down, and the next surface builds a new one.
 */
package com.bravivio.base.mediaplayer.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.base.mediaplayer.PLConfig;
import com.bravivio.base.mediaplayer.R;
import com.danikula.videocache.CacheListener;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.TextureMediaPlayer;

/**
 * The view registers itself as every player listener, as the click listener of the action view,
 * and as the TextureView's surface listener, so all callbacks land in this one object.
 */
public class BravivioIJKMediaPlayerView extends FrameLayout implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnVideoSizeChangedListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener, View.OnClickListener, TextureView.SurfaceTextureListener {
    public final static String TAG = "STAG";

    /**
     * This wraps the current SurfaceTexture. It is kept so it can be released when a new texture
     * arrives, and so onError can attach it to a rebuilt player.
     */
    private Surface surface;
    /**
     * This is null between destroy and the next onSurfaceTextureAvailable, which creates a new
     * player.
     */
    private IMediaPlayer mediaPlayer;

    private ProgressBar hProgressBar;
    private FrameLayout flPlay;
    private FrameLayout flWait;
    private ImageView imgThumb;
    /**
     * Set in onPrepared and cleared by initMediaPlayer and destroy. While false, start does
     * nothing and a click goes to doPlay instead.
     */
    private boolean isPrepared = false;
    /**
     * doPlay sets a data source only while this is true, so a click before the surface exists
     * shows the waiting overlay but prepares nothing.
     */
    private boolean isSurfaceInited = false;
    /**
     * Only the accessors below read or write this flag.
     */
    private boolean isAutoPlay = false;

    private String url;
    private String thumbUrl;
    /**
     * Holds the proxied URL for http and https sources and the raw url otherwise. This is what
     * doPlay and the error retry feed to the player.
     */
    private String currPlayUrl;

    /**
     * Message 3 sets this and messages 1 and 2 clear it. It keeps the 10 ms progress loop running
     * and decides whether a click pauses.
     */
    private boolean isPlaying = false;

    private int mVideoWidth, mVideoHeight;
    /**
     * Only onVideoSizeChanged writes these. onPrepared passes whatever they hold, which is 0 and 0
     * before the first size change.
     */
    private int mVideoSarNum, mVideoSarDen;

    private BravivioTextureView textureView;
    /**
     * The listener registered by the latest setUrl. It is replaced on each call so that at most
     * one is registered per view.
     */
    private CacheListener cacheListener;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. Player and
     * cache callbacks that post here therefore have their UI work run on that thread, in the order
     * it was posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 copies the position in ms into the bar, whose max is the duration set in
            // onPrepared, and re-posts itself 10 ms later. At 2500 of 10000 ms the bar is a
            // quarter full. The loop ends once isPlaying is false or the player is null.
            if (msg.what == 0 && mediaPlayer != null && isPlaying) {
                hProgressBar.setProgress((int) mediaPlayer.getCurrentPosition());
                handler.sendEmptyMessageDelayed(0, 10);
                // The thumbnail and overlays go away only after the position passes 0. This keeps
                // the thumbnail up until playback has really advanced.
                if (hProgressBar.getProgress() > 0) {
                    imgThumb.setVisibility(GONE);
                    hideWaiting();
                    hidePlay();
                }
            } else if (msg.what == 1) {
                isPlaying = false;
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                }
                hProgressBar.setProgress(0);
                hideWaiting();
                showPlay();
            } else if (msg.what == 2) {
                isPlaying = false;
                hideWaiting();
                showPlay();
            } else if (msg.what == 3) {
                isPlaying = true;
            }
        }
    };

    public BravivioIJKMediaPlayerView(Context context) {
        super(context);
        // Every constructor inflates the layout and creates a player before any surface exists.
        initView();
    }

    public BravivioIJKMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioIJKMediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        // Clearing the children first means a repeated call replaces the inflated layout instead
        // of stacking a second copy.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_media_view_player, this);
        textureView = findViewById(R.id.android_base_textureView);
        hProgressBar = findViewById(R.id.android_base_HProgressBar);
        flWait = findViewById(R.id.android_base_flWait);
        flPlay = findViewById(R.id.android_base_flStart);
        imgThumb = findViewById(R.id.android_base_imgThumb);
        findViewById(R.id.android_base_action).setOnClickListener(this);
        textureView.setSurfaceTextureListener(this);
        textureView.setAspectRatio(0);
        initMediaPlayer();

    }

    /**
     * Callers must attach a surface themselves: onSurfaceTextureAvailable does it, and the error
     * retry calls setSurface right after this.
     */
    private void initMediaPlayer() {
        isPrepared = false;
        mediaPlayer = createPlayer();

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
    }

    /**
     * The options are applied to the raw IjkMediaPlayer, and the result is wrapped in
     * TextureMediaPlayer before any listener is set.
     */
    private IMediaPlayer createPlayer() {
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_DEBUG);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);// 开启硬解码
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);// 开启硬解码视频旋转
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);// 开启硬解码自适应分辨率
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        // With start-on-prepared off, the player waits after preparing. onPrepared then calls
        // start itself, so playback still begins without a second click.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        return new TextureMediaPlayer(ijkMediaPlayer);
    }

    /**
     * A null url throws inside the try, and the exception is only printed. For http and https, the
     * original url keys the cache listener, while the proxied URL becomes currPlayUrl.
     */
    public void setUrl(String url) {
        try {
            this.url = url;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                currPlayUrl = PLConfig.getProxyCacheServer().getProxyUrl(url);
                // The previous listener is unregistered before a new one is added, so switching
                // URLs leaves no stale fail handler.
                if (cacheListener != null) {
                    PLConfig.getProxyCacheServer().unregisterCacheListener(cacheListener);
                }
                PLConfig.getProxyCacheServer().registerCacheListener(cacheListener = new CacheListener() {
                    @Override
                    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                        // A percentsAvailable of -1 is the only value that drives the UI here: it
                        // swaps the waiting overlay for the fail mask.
                        if (percentsAvailable == -1) {
                            hideWaiting();
                            showFail();
                        }
                    }
                }, url);

            } else {
                // Non-http sources play directly, and thumbUrl is overwritten with the same url,
                // replacing any value from setThumbUrl.
                currPlayUrl = url;
                thumbUrl = url;
            }
            // For an http source with no thumbUrl set, Glide loads the proxied play URL to produce
            // the thumbnail.
            if (StringUtils.isNotEmpty(thumbUrl)) {
                GlideApp.with(getContext().getApplicationContext()).load(thumbUrl).into(imgThumb);
            } else {
                GlideApp.with(getContext().getApplicationContext()).load(currPlayUrl).into(imgThumb);
            }
            // setUrl never starts playback. It only posts the play button and waits for a click.
            showPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        mediaPlayer.pause();
        // Message 2 clears isPlaying, so the pending progress tick finds it false and stops
        // re-posting.
        handler.sendEmptyMessage(2);
    }

    public void start() {
        // Before onPrepared this is a no-op. That is why onClick routes unprepared clicks to
        // doPlay.
        if (isPrepared) {
            mediaPlayer.start();
            handler.sendEmptyMessage(3);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * stop, reset and release run in that order, then the field and the state flags are cleared. A
     * later onSurfaceTextureAvailable sees null and builds a new player. The cache listener is
     * dropped too.
     */
    public void destroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = isPrepared = isSurfaceInited = false;
        if (cacheListener != null) {
            PLConfig.getProxyCacheServer().unregisterCacheListener(cacheListener);
        }
    }

    /**
     * The overlays switch before the precondition check, so the waiting overlay can appear even
     * when nothing is prepared. Any IOException or IllegalStateException is printed and swallowed,
     * and the waiting overlay remains.
     */
    private void doPlay() {
        try {
            showWaiting();
            hidePlay();
            if (isSurfaceInited && StringUtils.isNotEmpty(currPlayUrl)) {
                mediaPlayer.setDataSource(currPlayUrl);
                mediaPlayer.prepareAsync();
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * These four helpers post to the handler, so they can be called from player or cache
     * callbacks. The visibility check skips redundant sets.
     */
    private void showWaiting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (flWait.getVisibility() != VISIBLE) {
                    flWait.setVisibility(VISIBLE);
                }
            }
        });
    }

    private void hideWaiting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (flWait.getVisibility() != GONE) {
                    flWait.setVisibility(GONE);
                }
            }
        });
    }

    private void showPlay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (flPlay.getVisibility() != VISIBLE) {
                    flPlay.setVisibility(VISIBLE);
                }
            }
        });
    }

    private void hidePlay() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (flPlay.getVisibility() != GONE) {
                    flPlay.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Unlike the helpers above, showFail and hideFail change visibility directly on the calling
     * thread.
     */
    public void showFail() {
        findViewById(R.id.android_base_flFailMask).setVisibility(VISIBLE);
    }

    public void hideFail() {
        findViewById(R.id.android_base_flFailMask).setVisibility(GONE);
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {

    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        isPrepared = true;
        // The duration in ms is cast to int and becomes the bar's max, on the same scale as the
        // position written by message 0.
        hProgressBar.setMax((int) iMediaPlayer.getDuration());
        mVideoWidth = iMediaPlayer.getVideoWidth();
        mVideoHeight = iMediaPlayer.getVideoHeight();
        // The video size reaches the TextureView only when both dimensions are non-zero. An
        // audio-only or unknown-size stream leaves the view as it was.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            if (textureView != null) {
                textureView.setVideoSize(mVideoWidth, mVideoHeight);
                textureView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
            }

        }
        start();
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        // The completion work is posted as message 1 so the seek and the UI reset run on the
        // handler's thread.
        handler.sendEmptyMessage(1);
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        // The sizes are read back from the player rather than taken from the callback arguments. A
        // repeat callback with an unchanged size skips the relayout.
        if (mVideoWidth != iMediaPlayer.getVideoWidth() || mVideoHeight != iMediaPlayer.getVideoHeight()) {
            mVideoWidth = iMediaPlayer.getVideoWidth();
            mVideoHeight = iMediaPlayer.getVideoHeight();
            mVideoSarNum = iMediaPlayer.getVideoSarNum();
            mVideoSarDen = iMediaPlayer.getVideoSarDen();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                if (textureView != null) {
                    textureView.setVideoSize(mVideoWidth, mVideoHeight);
                    textureView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
                }
                requestLayout();
            }
        }
        // This mask is hidden on every size callback, whether or not the size changed.
        findViewById(R.id.android_base_mask).setVisibility(GONE);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        // Only a rotation change affects the view, by passing extra as the rotation. Every other
        // code is just logged, and all codes are reported as handled.
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                Log.d(TAG, "MEDIA_INFO_VIDEO_ROTATION_CHANGED: " + extra);
                textureView.setVideoRotation(extra);
                break;
            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                Log.d(TAG, "MEDIA_INFO_AUDIO_RENDERING_START:");
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(TAG, "MEDIA_INFO_BUFFERING_START:");
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(TAG, "MEDIA_INFO_BUFFERING_END:");
                break;
            case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                break;
            case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                break;
            case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                break;
            case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                break;
            case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                break;
            case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                break;
            case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                break;
        }
        return true;
    }

    /**
     * For error code -10000 on an http(s) source, the file is fetched through Glide while the
     * proxy cache is watched. At 100% the watch ends, the failed player is released, and a fresh
     * one is built, gets the current surface, and plays again. Other codes get no UI change, but
     * still report as handled.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (what == -10000) {
            if (isTestDownLoad()) {
                showWaiting();
                GlideApp.with(getContext().getApplicationContext()).load(currPlayUrl).submit();
                // This listener is anonymous and is not stored in cacheListener, so destroy and
                // setUrl never unregister it. It removes itself only when the cache reaches 100.
                PLConfig.getProxyCacheServer().registerCacheListener(new CacheListener() {
                    @Override
                    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                        Log.d(TAG, "percentsAvailable:" + percentsAvailable + "//url:" + url);
                        if (percentsAvailable == 100) {
                            PLConfig.getProxyCacheServer().unregisterCacheListener(this);
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                            initMediaPlayer();
                            // The surface field still holds the wrapper from the last
                            // onSurfaceTextureAvailable, and isSurfaceInited is still true, so
                            // doPlay proceeds on the new player.
                            mediaPlayer.setSurface(surface);
                            hideWaiting();
                            doPlay();
                        }
                    }
                }, url);
            } else {
                showFail();
            }
        }
        return true;
    }

    public boolean isTestDownLoad() {
        // This checks currPlayUrl, not url, so the result depends on what the proxy returned in
        // setUrl. A null currPlayUrl throws here.
        return currPlayUrl.startsWith("http://") || currPlayUrl.startsWith("https://");
    }

    @Override
    public void onClick(View v) {
        // A click does one of three things: pause while playing, start once prepared, or otherwise
        // prepare the source through doPlay.
        if (v.getId() == R.id.android_base_action) {
            if (isPlaying) {
                pause();
            } else {
                if (isPrepared) {
                    start();
                } else {
                    doPlay();
                }
            }
        }
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // After destroy the player is null, so a new surface builds a fresh one. isPrepared is
        // then false, and the next click goes through doPlay.
        if (mediaPlayer == null) {
            initMediaPlayer();
        }
        if (this.surface != null) {
            // Releasing the old wrapper before creating a new one keeps only one Surface alive for
            // this view.
            this.surface.release();
        }
        this.surface = new Surface(surface);
        mediaPlayer.setSurface(this.surface);
        isSurfaceInited = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells TextureView that it releases the SurfaceTexture itself, since the
        // player was already torn down by destroy.
        destroy();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
