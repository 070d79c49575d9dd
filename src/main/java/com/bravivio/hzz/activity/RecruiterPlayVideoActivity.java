/*
 * Shows a vertically paged list of job-seeker video entries for a recruiter, starting from the
 * entry passed in the intent as JSON, along with an optional filter map. Pages come from
 * ServerRequest.showJobWantPush, and page 1 gets the starting entry put in front. Each bound row
 * shows the user's details, a collect heart and a SelfVideoView. Only the starting entry plays on
 * its first render; after that, each time scrolling settles, a "play" string with the visible
 * entry's job id is posted on the default EventBus. The heart's collected state is kept in the
 * ImageView tag, and lifecycle callbacks post pause, resume and destroy strings on the same bus.
 */
package com.bravivio.hzz.activity;

import android.content.DialogInterface;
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
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bravivio.android.base.utils.NumberUtils;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.JobWantEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.views.SelfVideoView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RecruiterPlayVideoActivity extends BravivioBaseSlidingActivity implements OnBravivioRecyclerDataListener<JobWantEntity> {

    /**
     * Intent extra key whose value is a JSON string that onCreate parses into a JobWantEntity.
     */
    public static String EXTRA_START_JOB = "EXTRA_START_JOB";
    /**
     * Intent extra key whose value is a Serializable String-to-String map that getData copies into
     * every page request.
     */
    public static String EXTRA_FILTER_MAP = "EXTRA_FILTER_MAP";

    private BravivioRecyclerView<JobWantEntity> recyclerView;

    /**
     * Becomes true once the starting entry's video has been told to play, so binding that row
     * again later does not restart it.
     */
    private boolean initFirst;

    private JobWantEntity startJob;
    private Map<String, String> filterMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        if (getIntent() != null) {
            startJob = JSON.parseObject(getIntent().getStringExtra(EXTRA_START_JOB), JobWantEntity.class);
            filterMap = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_FILTER_MAP);
        }
        // getData and onRenderView both read startJob's job id, so without it the screen shows a
        // toast and closes before the list is set up.
        if (startJob == null) {
            toast("播放失败！数据无效！");
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setOnBravivioRecyclerDataListener(this);
        recyclerView.setAutoLoad(false);
        recyclerView.getSuperRecyclerView().setVerticalScrollBarEnabled(false);
        recyclerView.getSuperRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Every scroll state change cancels a pending autoPlay, and only the idle state
                // posts it again after 200 ms. After a fast swipe across several pages, only the
                // page where the list stops gets a play event.
                handler.removeCallbacks(autoPlay);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handler.postDelayed(autoPlay, 200);
                }

            }
        });
        // The snap helper settles each scroll on a single item, which is why the first visible
        // position is treated as the current page.
        new PagerSnapHelper().attachToRecyclerView(recyclerView.getSuperRecyclerView());
        recyclerView.loadData(1);
    }

    private Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // The event is the text "OnPlayVideo" followed by the job id, so job 42 gives
            // "OnPlayVideo42". onRenderView passes the same job id to each video view through
            // setVideoId.
            JobWantEntity firstJob = recyclerView.getData().get(firstVisibleItemPosition);
            //播放视频
            EventBus.getDefault().post("OnPlayVideo" + firstJob.getJobId());
        }
    };

    @Override
    public int getItemViewLayout(JobWantEntity jobWantEntity, int position, int viewType) {
        // Every row uses this one layout, whatever the entry or viewType.
        return R.layout.view_item_job_want_video_play;
    }

    @Override
    public void getData(int page, PageDataCallBack<JobWantEntity> callBack) {
        // The filter entries are copied into a new map so that adding "page" and "startJobId" does
        // not change filterMap between requests.
        Map<String, Object> map = new HashMap<>(filterMap);
        map.put("page", page);
        map.put("startJobId", startJob.getJobId());
        ServerRequest.showJobWantPush(map, new SimpleHttpCallBack<List<JobWantEntity>>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String message, List<JobWantEntity> jobWantEntities) {
                super.onCallBackEntity(isSuccess, message, jobWantEntities);
                // On the first page the starting entry is placed at index 0, so the list opens on
                // the video that was passed in.
                if (page == 1) {
                    jobWantEntities.add(0, startJob);
                }
                if (isSuccess) {
                    callBack.loadData(page, jobWantEntities);
                } else {
                    toast(message);
                    callBack.loadDone();
                }
            }
        });
    }

    @Override
    public void onRenderView(JobWantEntity obj, int position, int viewType, BravivioViewHolder holder) {

        // The info line joins work years, the formal string and age with " | ". For example, 3
        // years and age 25 gives "3年 | <formal> | 25岁".
        holder.setTextView(R.id.tvUserName, obj.getUser().getUserNickName());
        holder.setTextView(R.id.tvUserInfo, (obj.getUser().getWorkYear() + "年 | "
                + obj.getUser().getUserFormalStr() + " | "
                + obj.getUser().getAge() + "岁"));
        holder.setTextView(R.id.tvJobInfo, "应聘职位：" + obj.getJobName());
        holder.setTextView(R.id.tvUserDetails, "自我介绍：" + obj.getUser().getUserDetails());

        final ImageView imgHeart = holder.getView(R.id.imgHeart);
        final TextView tvCollect = holder.getView(R.id.tvCollect);
        imgHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the collected flag: a null tag means a tap collects the user, and any
                // tag means a tap cancels the collect.
                if (v.getTag() == null) {
                    collectUser(imgHeart, tvCollect, obj.getUserId());
                } else {
                    cancelCollect(imgHeart, tvCollect, obj.getUserId());
                }
            }
        });
        // Rows are recycled, so the heart is first tinted white, untagged and relabelled here. It
        // turns red only if the server check finds a collect id.
        checkCollect(imgHeart, tvCollect, obj.getUserId());
        SelfVideoView videoView = holder.getView(R.id.selfVideoView);
        // The holder is reused, so the view may still hold the previous row's video; it is
        // released before the new URL, thumbnail and id are set.
        videoView.release();
        videoView.setVideoUrl(obj.getVideoFile());
        videoView.setThumbUrl(obj.getVideoImage());
        videoView.setVideoId(obj.getJobId());
        // A double tap only ever collects; unlike a tap on the heart, it never cancels.
        videoView.setOnDbClick(new Runnable() {
            @Override
            public void run() {
                collectUser(imgHeart, tvCollect, obj.getUserId());
            }
        });
        // Only the first render of the starting entry starts playback directly. Every later play
        // comes from autoPlay once scrolling settles.
        if (!initFirst && obj.getJobId() == startJob.getJobId()) {
            videoView.play();
            initFirst = true;
        }

        holder.onClick(R.id.llInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recruiterSee returns a code. On 0 the detail page opens at once. On 1 a confirm
                // dialog leads to the pay-in page. On 2 a confirm dialog leads to the detail page.
                // Other codes do nothing, and a failed request shows the server message in an
                // alert.
                ServerRequest.recruiterSee(obj.getJobId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String message, Object object) {
                        super.onCallBack(isSuccess, message, object);
                        if (isSuccess) {
                            int code = NumberUtils.formatToInt(object);
                            if (code == 0) {
                                AIntent.startBrowser(context, ServerRequest.recruiterJobInfoUrl(obj.getJobId(), obj.getUserId()));
                            } else if (code == 1) {
                                DialogUtils.confirm(context, "系统提醒", message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AIntent.startBrowser(context, ServerRequest.recruiterPayInUrl());
                                    }
                                });
                            } else if (code == 2) {
                                DialogUtils.confirm(context, "系统提醒", message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AIntent.startBrowser(context, ServerRequest.recruiterJobInfoUrl(obj.getJobId(), obj.getUserId()));
                                    }
                                });
                            }
                        } else {
                            alert(message);
                        }
                    }
                });
            }
        });

        // The contact area runs the same recruiterSee check and navigation as the info area above.
        holder.onClick(R.id.llContact, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerRequest.recruiterSee(obj.getJobId(), new SimpleHttpCallBack() {
                    @Override
                    public void onCallBack(boolean isSuccess, String message, Object object) {
                        super.onCallBack(isSuccess, message, object);
                        if (isSuccess) {
                            int code = NumberUtils.formatToInt(object);
                            if (code == 0) {
                                AIntent.startBrowser(context, ServerRequest.recruiterJobInfoUrl(obj.getJobId(), obj.getUserId()));
                            } else if (code == 1) {
                                DialogUtils.confirm(context, "系统提醒", message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AIntent.startBrowser(context, ServerRequest.recruiterPayInUrl());
                                    }
                                });
                            } else if (code == 2) {
                                DialogUtils.confirm(context, "系统提醒", message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AIntent.startBrowser(context, ServerRequest.recruiterJobInfoUrl(obj.getJobId(), obj.getUserId()));
                                    }
                                });
                            }
                        } else {
                            alert(message);
                        }
                    }
                });
            }
        });
    }


    /**
     * Sends the collect request; on success the heart is tinted red, tagged and relabelled. On
     * failure the row keeps its current look.
     */
    private void collectUser(final ImageView imgHeart, final TextView tvCollect, int userId) {
        ServerRequest.collectUser(userId, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object object) {
                super.onCallBack(isSuccess, message, object);
                if (isSuccess) {
                    final Drawable drawable = ImageUtils.tintDrawable(imgHeart.getDrawable(), ColorStateList.valueOf(Color.RED));
                    imgHeart.setImageDrawable(drawable);
                    imgHeart.setTag("Collected");
                    tvCollect.setText("已收藏");
                }
            }
        });
    }

    /**
     * The row is first reset to not collected, right away and before any server reply, and it
     * becomes collected only if the returned collect id is above zero. For example, null or 0
     * leaves the heart white, while 17 turns it red.
     */
    private void checkCollect(final ImageView heartView, final TextView tvCollect, int userId) {
        final Drawable drawable = ImageUtils.tintDrawable(heartView.getDrawable(), ColorStateList.valueOf(Color.WHITE));
        heartView.setImageDrawable(drawable);
        heartView.setTag(null);
        tvCollect.setText("收藏");
        ServerRequest.checkCollect(userId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String message, Integer collectId) {
                super.onCallBackEntity(isSuccess, message, collectId);
                if (isSuccess && NumberUtils.formatToInt(collectId) > 0) {
                    final Drawable drawable = ImageUtils.tintDrawable(heartView.getDrawable(), ColorStateList.valueOf(Color.RED));
                    heartView.setImageDrawable(drawable);
                    heartView.setTag("Collected");
                    tvCollect.setText("已收藏");
                }
            }
        });
    }

    /**
     * On success the row goes back to the untagged white heart, so the next tap collects again.
     */
    private void cancelCollect(final ImageView heartView, final TextView tvCollect, int userId) {
        ServerRequest.delCollectUser(userId, new SimpleHttpCallBack<Integer>() {
            @Override
            public void onCallBackEntity(boolean isSuccess, String message, Integer collectId) {
                super.onCallBackEntity(isSuccess, message, collectId);
                if (isSuccess) {
                    final Drawable drawable = ImageUtils.tintDrawable(heartView.getDrawable(), ColorStateList.valueOf(Color.WHITE));
                    heartView.setImageDrawable(drawable);
                    heartView.setTag(null);
                    tvCollect.setText("收藏");
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Posts a plain string event on the default EventBus as the activity leaves the
        // foreground.
        EventBus.getDefault().post("OnPauseVideo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts a plain string event on the default EventBus when the activity returns to the
        // foreground.
        EventBus.getDefault().post("OnResumeVideo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posts a plain string event on the default EventBus as the activity is destroyed.
        EventBus.getDefault().post("OnDestroyVideo");
    }
}
