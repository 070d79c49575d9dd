/*
 * Robolectric tests of the two full-screen video players: job videos shown to a job seeker, and
 * job seekers' videos shown to a recruiter. open fetches the first item of a push list from the
 * in-test server and starts the player with it and a city filter, the same extras a tap in a list
 * passes. Each test then works on row 0: it waits for the clip to be ready, drives praise, collect
 * and double tap, rebinds the row to another item to check that its states follow the data, and
 * follows the links the row opens. played, doubleTap, rebind and confirm hold the steps both tests
 * share.
 */
package com.bravivio.hzz.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.RecruiterPlayVideoActivity;
import com.bravivio.hzz.activity.UserPlayVideoActivity;
import com.bravivio.hzz.views.SelfVideoView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PlayVideoTest extends VideoTest {

    /** Opens the player on the first of the 深圳市 list, as a tap there does. */
    static <A extends Activity> ActivityController<A> open(Class<A> cls, String push, String who) throws Exception {
        // The same city goes into the push query and into EXTRA_FILTER_MAP, so the start item and
        // the filter given to the player agree.
        HashMap<String, String> filter = new HashMap<>();
        filter.put("city", "深圳市");
        // The first element of the answer's data array becomes the start item, passed as a
        // fastjson string.
        Object first = post(push, who + "&city=深圳市").getJSONArray("data").get(0);
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra(UserPlayVideoActivity.EXTRA_START_JOB, JSON.toJSONString(first)).putExtra(UserPlayVideoActivity.EXTRA_FILTER_MAP, filter)).setup();
    }

    /** Proxy, player and view went through: ready with the file's 30 s. */
    static boolean played(View video) {
        // 30000 ms is the length of the wav(30000) clips the tests upload; a matching max shows
        // the clip's duration reached the view's progress bar.
        return video != null && ((ProgressBar) video.findViewById(R.id.progressBar)).getMax() == 30000;
    }

    /** A double tap as while it plays (mask hidden: the silent file may have ended fast). */
    static void doubleTap(View v) {
        ((SelfVideoView) v).hideMask();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // For i = 0..3, down times are t, t, t+100, t+100 and event times are t, t+50, t+150,
        // t+200. That makes two taps at (50, 50), the second starting 100 ms after the first ends,
        // inside the platform's double-tap timeout.
        for (int i = 0; i < 4; i++) v.dispatchTouchEvent(MotionEvent.obtain(t + i / 2 * 100, t + i * 50 + i / 2 * 50, actions[i], 50, 50, 0));
    }

    /** Binds row 0 to item, as a recycled row is bound; returns the item it showed. */
    @SuppressWarnings("unchecked")
    static Object rebind(BravivioRecyclerView<?> list, Object item) {
        // List.set returns the element it replaced, which rebind hands back; the "recycled"
        // payload asks the adapter for a partial rebind of row 0.
        Object shown = ((List<Object>) list.getData()).set(0, item);
        list.getSuperRecyclerView().getAdapter().notifyItemChanged(0, "recycled");
        return shown;
    }

    /** Taps v, presses 确定 on the confirm dialog; returns its message. */
    static String confirm(View v) throws Exception {
        // The latest dialog is saved before the tap, so the wait can tell a new dialog from the
        // old one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        v.performClick();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        String m = alert();
        ok();
        return m;
    }

    @Test
    public void jobPlayerPlaysPraisesAndCollects() throws Exception {
        // Both jobs point at the same 30 s clip, so either row can play it.
        String clip = upload("clip.wav", wav(30000));
        server.job(1).put("jobVideo", clip);
        server.job(2).put("jobVideo", clip);
        user(1);
        locate(22.54, 113.95, "深圳市");
        ActivityController<UserPlayVideoActivity> c = open(UserPlayVideoActivity.class, "job/send/push", "userId=1&latitude=22.54&longitude=113.95");
        BravivioRecyclerView<?> list = c.get().findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getData().size() == 2)); // the tapped job first, then the others once
        View video = row(list, 0, R.id.selfVideoView), count = row(list, 0, R.id.tvPraiseCount), praise = row(list, 0, R.id.llPraise);
        assertTrue(waitFor(() -> played(video)));
        // Job 1 starts at 12 praises; each click toggles, to 13 and back to 12, and the server's
        // count follows each time.
        assertTrue(hasText(count, "12"));
        praise.performClick();
        assertTrue(waitFor(() -> hasText(count, "13")));
        assertEquals(13, server.job(1).getIntValue("praiseCount"));
        praise.performClick();
        assertTrue(waitFor(() -> hasText(count, "12")));
        assertEquals(12, server.job(1).getIntValue("praiseCount"));
        // From the unpraised state a double tap praises, and the count returns to 13.
        doubleTap(video);
        assertEquals(1, ((ViewGroup) video.findViewById(R.id.flEvent)).getChildCount()); // the heart
        assertTrue(waitFor(() -> hasText(count, "13")));
        assertEquals(13, server.job(1).getIntValue("praiseCount"));

        View like = row(list, 0, R.id.llLike);
        // The same check query is posted after collecting and after un-collecting, so the server's
        // answer must flip with the icon.
        String check = "userId=1&targetType=2&targetId=1";
        like.performClick();
        assertTrue(waitFor(() -> "Collected".equals(row(list, 0, R.id.imgLike).getTag())));
        assertTrue(post("collect/check", check).getBooleanValue("success"));
        Object job1 = rebind(list, list.getData().get(1)); // job 2, neither praised nor collected, where job 1 was both
        // Null tags mean neither icon shows its set state; putting job 1 back must bring both
        // back, so the row's state comes from the item, not the recycled view.
        assertTrue(waitFor(() -> row(list, 0, R.id.imgPraise).getTag() == null && row(list, 0, R.id.imgLike).getTag() == null));
        rebind(list, job1);
        assertTrue(waitFor(() -> "Praised".equals(row(list, 0, R.id.imgPraise).getTag()) && "Collected".equals(row(list, 0, R.id.imgLike).getTag())));
        like.performClick();
        assertTrue(waitFor(() -> row(list, 0, R.id.imgLike).getTag() == null));
        assertFalse(post("collect/check", check).getBooleanValue("success"));
        assertEquals(13, server.job(1).getIntValue("praiseCount")); // un-collect leaves the praise
        row(list, 0, R.id.llInfo).performClick();
        // The detail link carries the job id and the latitude set by locate.
        assertTrue(url().contains("applyJobDetail.html?jobId=1&latitude=22.54"));
        row(list, 0, R.id.llReport).performClick();
        assertTrue(url().endsWith("report.html?jobId=1&userId=1"));
        list.getSuperRecyclerView().smoothScrollToPosition(1); // the next one plays, this one is released
        assertTrue(waitFor(() -> played(row(list, 1, R.id.selfVideoView))));
        // Once the next row plays, the first row's texture view is hidden.
        assertEquals(View.GONE, video.findViewById(R.id.textureView).getVisibility());
        View next = row(list, 1, R.id.selfVideoView);
        c.pause().stop().destroy(); // the screen closed: its cells leave the bus
        assertFalse(EventBus.getDefault().isRegistered(next));
    }

    @Test
    public void talentPlayerCollectsAndAsksBeforeShowingTheResume() throws Exception {
        assertTrue(Robolectric.buildActivity(RecruiterPlayVideoActivity.class).setup().get().isFinishing()); // no job given
        assertEquals("播放失败！数据无效！", ShadowToast.getTextOfLatestToast());
        // n is the number in the clip's name fN.wav; for …/f7.wav, n = 7 and want 2 is given a
        // name with f8.wav.
        String clip = upload("want2.wav", wav(30000)), n = clip.replaceAll(".*/f(\\d+)\\.wav$", "$1");
        server.want(2).put("videoFile", clip.replace("f" + n + ".", "f" + (Integer.parseInt(n) + 1) + ".")); // the next upload's: not there yet
        recruiter(1);
        BravivioRecyclerView<?> list = open(RecruiterPlayVideoActivity.class, "job/want/push", "recruiterId=1").get().findViewById(R.id.recyclerView);
        assertTrue(waitFor(() -> list.getData().size() == 2));
        View heart = row(list, 0, R.id.imgHeart), label = row(list, 0, R.id.tvCollect), video = row(list, 0, R.id.selfVideoView);
        assertTrue(waitFor(() -> !ShadowLog.getLogsForTag("ExoPlayerImplInternal").isEmpty())); // a playback error
        // This upload creates the file want 2 already names, so a retry can find it.
        upload("want2.wav", wav(30000));
        ShadowLooper.idleMainLooper(); // the error's report reaches the view
        video.findViewById(R.id.flMask).performClick(); // tapped to play again, now that it is there
        assertTrue(waitFor(() -> played(video)));
        String check = "recruiterId=1&targetType=3&targetId=2"; // want 2 is 陈丽's
        heart.performClick();
        // The heart toggles the label and the server check follows; later, a double tap from the
        // uncollected state collects.
        assertTrue(waitFor(() -> hasText(label, "已收藏")));
        assertTrue(post("collect/recruiter/check", check).getBooleanValue("success"));
        heart.performClick();
        assertTrue(waitFor(() -> hasText(label, "收藏")));
        assertFalse(post("collect/recruiter/check", check).getBooleanValue("success"));
        doubleTap(video);
        assertTrue(waitFor(() -> hasText(label, "已收藏")));
        assertTrue(post("collect/recruiter/check", check).getBooleanValue("success"));
        Object want2 = rebind(list, list.getData().get(1)); // a job seeker not collected, where one was
        assertTrue(waitFor(() -> hasText(label, "收藏") && heart.getTag() == null));
        rebind(list, want2);
        assertTrue(waitFor(() -> hasText(label, "已收藏")));

        String resume = "showResume.html?jobId=2&recruiterId=1&applyId=2";
        server.setSeePrice(10); // balance 100: code 2, confirm then the resume
        // confirm returns the dialog text, so each step checks both the message and, through url,
        // the page opened after 确定.
        assertTrue(confirm(row(list, 0, R.id.llInfo)).contains("是否确认查看"));
        assertTrue(url().endsWith(resume));
        server.setBalance(1, 5); // code 1: confirm then the recharge page
        assertTrue(confirm(row(list, 0, R.id.llContact)).contains("余额不足"));
        assertTrue(url().contains("recharge.html?"));
        server.markSeen(1, 2); // code 0: the resume at once
        // The latest dialog is kept so the last check can show no new confirm appeared when the
        // resume opened at once.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        row(list, 0, R.id.llInfo).performClick();
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertTrue(url().endsWith(resume));
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
