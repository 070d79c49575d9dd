/*
 * Shows a full-screen pager of images and videos whose sources arrive as parallel string arrays of
 * paths and file names. Each page is built on demand: a file name judged a video gets its own
 * ExoPlayer, kept in players by page position, and any other gets an ImageView that closes the
 * page when tapped. Only the selected page's player is set to play; players are released when
 * their page leaves the pager or the page is destroyed, and all are paused in onPause.
 */
package com.bravivio.android.base.activity.image;

import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * 查看图片与视频，左右滑动切换，点击图片关闭
 */
public class BravivioShowImageActivity extends BravivioBaseActivity {

    /**
     * 文件名 String[]，用于判断是否为视频
     */
    public static final String EXTRA_FILE_NAME = "file_name";
    /**
     * 图片、视频地址 String[]
     */
    public static final String EXTRA_IMAGES_PATH = "images_path";

    /**
     * Page position to player, holding only the video pages the pager currently keeps alive.
     */
    private final SparseArray<SimpleExoPlayer> players = new SparseArray<>();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen(true);
        final String[] paths = getIntent().getStringArrayExtra(EXTRA_IMAGES_PATH);
        // names is read at the same index as paths, so both arrays must have the same length.
        final String[] names = getIntent().getStringArrayExtra(EXTRA_FILE_NAME);
        viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        setContentView(viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (FileUtils.isVideoUrl(names[position])) {
                    SimpleExoPlayer player = new SimpleExoPlayer.Builder(context).build();
                    player.setMediaItem(MediaItem.fromUri(paths[position]));
                    // Only the page currently shown starts playing; neighbours built ahead of time
                    // wait for onPageSelected.
                    player.setPlayWhenReady(position == viewPager.getCurrentItem());
                    player.prepare();
                    players.put(position, player);
                    PlayerView playerView = new PlayerView(context);
                    playerView.setPlayer(player);
                    view = playerView;
                } else {
                    ImageView imageView = new ImageView(context);
                    ImageUtils.displayImage(imageView, paths[position]);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    view = imageView;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                // Releases the player of a dropped video page and removes it, so onPageSelected no
                // longer touches it.
                if (players.get(position) != null) {
                    players.get(position).release();
                    players.remove(position);
                }
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < players.size(); i++) {
                    // Plays the newly selected page's video and pauses every other kept player.
                    players.valueAt(i).setPlayWhenReady(players.keyAt(i) == position);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (int i = 0; i < players.size(); i++) {
            // Pauses without releasing, so the players keep their position.
            players.valueAt(i).setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the players still held once the page goes away.
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).release();
        }
        players.clear();
    }
}
