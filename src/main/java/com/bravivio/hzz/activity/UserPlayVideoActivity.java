/*
 * Shows a vertically paged feed of job videos. It starts from a job passed in as JSON, then loads
 * more jobs from the server using a filter map passed in. onCreate sets up one-item snapping and
 * requests page 1, and getData puts the start job at the front of that page. onRenderView binds
 * each row, asks the server for its praise and collect state, and wires its buttons to helpers
 * that change an icon's tint and tag only after the server confirms. Playback is driven by strings
 * posted on the default EventBus: "OnPlayVideo" plus a job id after scrolling settles, and pause,
 * resume and destroy events from the lifecycle.
 */
package com.bravivio.hzz.activity;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.JobSendEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.views.SelfVideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UserPlayVideoActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<JobSendEntity> {

    /**
     * Key for a serializable Map<String, String>; every entry is copied into each feed request.
     */
    public static String EXTRA_FILTER_MAP = "EXTRA_FILTER_MAP";
    /**
     * Key for a JSON string that is parsed into the JobSendEntity shown first and played on entry.
     */
    public static String EXTRA_START_JOB = "EXTRA_START_JOB";

    private BravivioRecyclerView<JobSendEntity> recyclerView;

    private JobSendEntity startJob;
    /**
     * Replaced by the intent extra in onCreate; getData copies it and never writes to it.
     */
    private Map<String, String> filterMap = new HashMap<>();
    /**
     * Becomes true once the start job's row has been told to play, so rebinding that row later
     * does not start it again on its own.
     */
    private boolean initFirst;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        if (getIntent() != null) {
            // An absent or unparsable extra leaves startJob null, and the check below then closes
            // the screen.
            startJob = JSON.parseObject(getIntent().getStringExtra(EXTRA_START_JOB), JobSendEntity.class);
            filterMap = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_FILTER_MAP);
        }

        if (startJob == null) {
            toast("播放失败！数据无效！");
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        // With automatic loading off, the first page is requested explicitly by loadData(1) at the
        // end of onCreate.
        recyclerView.setAutoLoad(false);
        recyclerView.getSuperRecyclerView().setVerticalScrollBarEnabled(false);
        recyclerView.getSuperRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // play the snapped item shortly after scrolling stops
                handler.removeCallbacks(autoPlay);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(autoPlay, 200);
                }
            }
        });
        // Snapping stops each scroll on a single item, so once idle the first visible position is
        // taken as the current video.
        new PagerSnapHelper().attachToRecyclerView(recyclerView.getSuperRecyclerView());
        recyclerView.loadData(1);

    }


    @Override
    public void getData(final int page, final PageDataCallBack<JobSendEntity> callBack) {
        // The request is a copy, so adding page and startJobId here never changes filterMap for
        // later pages.
        Map<String, Object> req = new HashMap<>(filterMap);
        req.put("page", page);
        req.put("startJobId", startJob.getJobId());

        ServerRequest.showJobPush(req, new SimpleHttpCallBack<List<JobSendEntity>>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, List<JobSendEntity> obj) {
                super.onCallBackEntity(success, msg, obj);
                // Page 1 gets the start job prepended before the success check, which puts it at
                // position 0. For example, 5 returned jobs become 6 rows with the start job first.
                if (page == 1) {
                    obj.add(0, startJob);
                }
                if (success) {
                    callBack.loadData(page, obj);
                } else {
                    toast(msg);
                    // On failure the server message is shown and loadDone ends the load without
                    // adding rows.
                    callBack.loadDone();
                }
            }
        });
    }

    /**
     * Runs 200 ms after scrolling goes idle. The event string carries the job id, the same value
     * each row's video view receives through setVideoId.
     */
    private Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int index = linearLayoutManager.findFirstVisibleItemPosition();
            // The position indexes the adapter data directly, so page 1's prepended start job is
            // index 0.
            JobSendEntity jobSendEntity = recyclerView.getData().get(index);
            EventBus.getDefault().post("OnPlayVideo" + jobSendEntity.getJobId());
        }
    };

    @Override
    public void onRenderView(final JobSendEntity jobSendEntity, int position, int dataType, BravivioViewHolder holder) {
        holder.setTextView(R.id.tvJobTitle, jobSendEntity.getJobName());
        // Only the maximum salary is shown, with a "K" suffix.
        holder.setTextView(R.id.tvJobMoney, jobSendEntity.getJobSalaryMax() + "K");
        String info = jobSendEntity.getAddress().getCity() + " " + jobSendEntity.getAddress().getArea();
        info += " | " + jobSendEntity.getJobAgeMin() + "年";
        info += " | " + jobSendEntity.getJobFormal();
        // Distance is divided by 1000 and formatted to 2 decimals, so 2345 becomes 2.345 before
        // formatting and is shown in KM.
        info += " | " + "距您" + NumberUtils.formatToDouble(jobSendEntity.getDistance() / 1000d, 2) + "KM";
        holder.setTextView(R.id.tvJobInfo, info);
        // A job without a recruiter gets an empty name and a null head image instead of a lookup
        // on null.
        holder.setTextView(R.id.tvUserName, jobSendEntity.getRecruiter() == null ? "" : jobSendEntity.getRecruiter().getRecruiterNickName());
        holder.displayImage(R.id.imgUserHead, jobSendEntity.getRecruiter() == null ? null : jobSendEntity.getRecruiter().getRecruiterHeadImg());

        final ImageView imgPraise = holder.getView(R.id.imgPraise);
        final TextView tvPraiseCount = holder.getView(R.id.tvPraiseCount);
        tvPraiseCount.setText(String.valueOf(jobSendEntity.getPraiseCount()));
        // The row may be recycled. checkPraise tints the icon white and clears its tag first, then
        // turns it red once the server reports a praise.
        checkPraise(imgPraise, jobSendEntity.getJobId());

        holder.onClick(R.id.llPraise, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the praised flag: null means not praised, so a click praises; any tag
                // means a click cancels.
                if (imgPraise.getTag() == null) {
                    praise(imgPraise, tvPraiseCount, jobSendEntity.getJobId());
                } else {
                    cancelPraise(imgPraise, tvPraiseCount, jobSendEntity.getJobId());

                }
            }
        });

        final ImageView imgLike = holder.getView(R.id.imgLike);
        // Collect follows the same tag pattern as praise: white with no tag until the server
        // reports a collect id above 0.
        checkCollect(imgLike, jobSendEntity.getJobId());
        holder.onClick(R.id.llLike, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imgLike.getTag() == null) {
                    collect(imgLike, jobSendEntity.getJobId());
                } else {
                    cancelCollect(imgLike, jobSendEntity.getJobId());
                }
            }
        });

        SelfVideoView videoView = holder.getView(R.id.selfVideoView);
        // The view may still hold another job's video from a recycled row, so it is released
        // before the new URL, thumbnail and id are set.
        videoView.release();
        videoView.setVideoUrl(jobSendEntity.getJobVideo());
        videoView.setThumbUrl(jobSendEntity.getJobThumbUrl());
        videoView.setVideoId(jobSendEntity.getJobId());
        // A double tap always calls praise, unlike the praise button, which toggles by tag.
        videoView.setOnDbClick(new Runnable() {
            @Override
            public void run() {
                praise(imgPraise, tvPraiseCount, jobSendEntity.getJobId());
            }
        });

        // The start job plays as soon as its row first binds, without waiting for a scroll to
        // settle.
        if (!initFirst && jobSendEntity.getJobId() == startJob.getJobId()) {
            videoView.play();
            initFirst = true;
        }

        holder.onClick(R.id.llInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the job details page for this job id in a browser.
                AIntent.startBrowser(context, ServerRequest.jobDetailsUrl(jobSendEntity.getJobId()));
            }
        });

        holder.onClick(R.id.llReport, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the report page for this job id in a browser.
                AIntent.startBrowser(context, ServerRequest.reportJobUrl(jobSendEntity.getJobId()));
            }
        });
    }


    /**
     * The view changes only after the server confirms: the icon turns red, the tag is set, and the
     * shown count goes up by one, so "12" becomes "13".
     */
    private void praise(final ImageView imgPraise, final TextView tvPraiseCount, int jobId) {
        ServerRequest.praiseJob(jobId, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String msg, Object obj) {
                super.onCallBack(success, msg, obj);
                if (success) {
                    Drawable drawable = ImageUtils.tintDrawable(imgPraise.getDrawable(), ColorStateList.valueOf(Color.RED));
                    imgPraise.setImageDrawable(drawable);
                    imgPraise.setTag("Praised");
                    tvPraiseCount.setText(String.valueOf(NumberUtils.formatToInt(tvPraiseCount.getText()) + 1));
                }
            }
        });
    }

    /**
     * Resets the icon first so a recycled row does not keep another job's red state while the
     * check is pending.
     */
    private void checkPraise(final ImageView imgPraise, int jobId) {
        imgPraise.setImageDrawable(ImageUtils.tintDrawable(imgPraise.getDrawable(), ColorStateList.valueOf(Color.WHITE)));
        imgPraise.setTag(null);

        ServerRequest.checkPraise(jobId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, Integer obj) {
                super.onCallBackEntity(success, msg, obj);
                if (success) {
                    // Any value above 0 is treated as an existing praise.
                    if (NumberUtils.formatToInt(obj) > 0) {
                        Drawable drawable = ImageUtils.tintDrawable(imgPraise.getDrawable(), ColorStateList.valueOf(Color.RED));
                        imgPraise.setImageDrawable(drawable);
                        imgPraise.setTag("Praised");
                    }
                }
            }
        });
    }

    /**
     * Mirrors praise: on success the icon goes white, the tag is cleared and the shown count drops
     * by one, so "13" becomes "12".
     */
    private void cancelPraise(final ImageView imgPraise, final TextView tvPraiseCount, int jobId) {

        ServerRequest.delPraise(jobId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, Integer obj) {
                super.onCallBackEntity(success, msg, obj);
                if (success) {
                    Drawable drawable = ImageUtils.tintDrawable(imgPraise.getDrawable(), ColorStateList.valueOf(Color.WHITE));
                    imgPraise.setImageDrawable(drawable);
                    imgPraise.setTag(null);
                    tvPraiseCount.setText(String.valueOf(NumberUtils.formatToInt(tvPraiseCount.getText()) - 1));
                }
            }
        });
    }

    /**
     * Collecting has no counter; success only turns the icon red and tags it.
     */
    private void collect(final ImageView imgCollect, int jobId) {
        ServerRequest.collectJob(jobId, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String msg, Object obj) {
                super.onCallBack(success, msg, obj);
                if (success) {
                    Drawable drawable = ImageUtils.tintDrawable(imgCollect.getDrawable(), ColorStateList.valueOf(Color.RED));
                    imgCollect.setImageDrawable(drawable);
                    imgCollect.setTag("Collected");
                }
            }
        });
    }

    private void checkCollect(final ImageView imgCollect, int jobId) {
        imgCollect.setImageDrawable(ImageUtils.tintDrawable(imgCollect.getDrawable(), ColorStateList.valueOf(Color.WHITE)));
        imgCollect.setTag(null);

        ServerRequest.checkCollectJob(jobId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, Integer obj) {
                super.onCallBackEntity(success, msg, obj);
                // A collect id above 0 means this job is already collected.
                if (success && NumberUtils.formatToInt(obj) > 0) {
                    Drawable drawable = ImageUtils.tintDrawable(imgCollect.getDrawable(), ColorStateList.valueOf(Color.RED));
                    imgCollect.setImageDrawable(drawable);
                    imgCollect.setTag("Collected");
                }
            }
        });
    }

    /**
     * On success the icon goes white and the tag is cleared, so the next click collects again.
     */
    private void cancelCollect(final ImageView imgCollect, int jobId) {
        ServerRequest.delCollectJob(jobId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean success, String msg, Integer obj) {
                super.onCallBackEntity(success, msg, obj);
                if (success) {
                    Drawable drawable = ImageUtils.tintDrawable(imgCollect.getDrawable(), ColorStateList.valueOf(Color.WHITE));
                    imgCollect.setImageDrawable(drawable);
                    imgCollect.setTag(null);

                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A broadcast event carrying no job id, for any subscriber to pause playback when the
        // screen loses focus.
        EventBus.getDefault().post("OnPauseVideo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A broadcast event carrying no job id, for any subscriber to resume playback when the
        // screen comes back.
        EventBus.getDefault().post("OnResumeVideo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posted after super.onDestroy so subscribers can release their players.
        EventBus.getDefault().post("OnDestroyVideo");
    }

    @Override
    public int getItemViewLayout(JobSendEntity jobSendEntity, int position, int dataType) {
        // Every row uses the same layout, whatever the position or data type.
        return R.layout.view_item_job_send_video_play;
    }
}
