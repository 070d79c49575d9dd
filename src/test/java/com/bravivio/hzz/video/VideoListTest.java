/*
 * Robolectric tests of the tabbed video lists on the two main screens. list searches each home
 * fragment's child manager for a fragment of the given class whose "type" argument matches, and
 * returns its recycler view. pageAndShowHot checks the paging both screens share, including that
 * the second tab loads nothing until it is shown. The job test goes on to change the area through
 * the web page bridge, search and open the player; the talent test checks the hot tab's order and
 * opens its player.
 */
package com.bravivio.hzz.video;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.activity.BravivioBrowserActivity;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.hzz.R;
import com.bravivio.hzz.activity.*;
import com.bravivio.hzz.entity.*;
import com.bravivio.hzz.fragment.RecruiterVideoListFragment;
import com.bravivio.hzz.fragment.UserVideoListFragment;
import com.flyco.tablayout.SlidingTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoListTest extends VideoTest {

    /** The list of the tab whose fragment got this "type", nested in the home page's own manager. */
    static <T> BravivioRecyclerView<T> list(FragmentActivity a, Class<? extends Fragment> cls, String type) {
        for (Fragment home : a.getSupportFragmentManager().getFragments()) {
            for (Fragment f : home.getChildFragmentManager().getFragments()) {
                // Tabs are matched by class and by the "type" argument, "0" for the first tab and
                // "1" for the second here; if nothing matches, the test fails with the type as the
                // message.
                if (cls.isInstance(f) && type.equals(f.getArguments().getString("type"))) return f.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError(type);
    }

    /** Loads 10, pages to 13 (a hidden tab waits), shows 热门. */
    static void pageAndShowHot(FragmentActivity a, BravivioRecyclerView<?> near, BravivioRecyclerView<?> hot) throws Exception {
        assertTrue(waitFor(() -> near.getData().size() == 10));
        assertEquals(0, hot.getData().size());
        // Scrolling to position 9, the last of the first ten rows, loads the next page, which
        // brings the list to 13.
        near.getSuperRecyclerView().scrollToPosition(9);
        assertTrue(waitFor(() -> near.getData().size() == 13));
        SlidingTabLayout tabs = a.findViewById(R.id.userTabLayout);
        assertEquals("热门", tabs.getTitleView(1).getText().toString());
        ((View) tabs.getTitleView(1).getParent()).performClick();
        assertTrue(waitFor(() -> hot.getData().size() == 10));
    }

    @Test
    public void jobVideoTabsPageFilterSearchAndOpenThePlayer() throws Exception {
        // Eleven extra videos for recruiter 1 give the near list more than one page.
        for (int i = 0; i < 11; i++) post("video/recruiter/uploadVideo", "recruiterId=1&videoFile=v" + i + ".mp4"); // like job 2
        server.job(3).put("recruiterId", 99); // no such recruiter: its row shows no name
        locate(22.54, 113.95, "深圳市");
        user(1);
        UserMainActivity a = Robolectric.buildActivity(UserMainActivity.class).setup().get();
        BravivioRecyclerView<JobSendEntity> near = list(a, UserVideoListFragment.class, "0"), hot = list(a, UserVideoListFragment.class, "1");
        pageAndShowHot(a, near, hot);
        assertEquals(1, near.getData().get(0).getJobId()); // nearest first, 深圳市 only
        assertEquals(2, hot.getData().get(0).getJobId()); // most praised first

        // the city page answers through the bridge: only the list that opened it reloads
        a.findViewById(R.id.tvFilterCity).performClick(); // the first tab's
        Intent up = started(BrowserUpActivity.class);
        assertTrue(up.getStringExtra(BravivioBrowserActivity.EXTRA_URL).contains("applyFilterArea.html?"));
        Robolectric.buildActivity(BrowserUpActivity.class, up).setup();
        // The newest live web view is the page BrowserUpActivity just built.
        BravivioWebView page = BravivioWebView.liveViews.get(BravivioWebView.liveViews.size() - 1);
        // Province, city and district go in as a JSON array string; afterwards only job 3 matches,
        // so near shrinks to it while hot keeps its 10 rows.
        page.getBravivioBaseJavaScript().call("setFilterArea", "[\"广东省\",\"广州市\",\"天河区\"]", "cb");
        assertTrue(waitFor(() -> near.getData().size() == 1));
        assertEquals(3, near.getData().get(0).getJobId());
        assertTrue(hasText(row(near, 0, R.id.tvUserName), ""));
        assertEquals(10, hot.getData().size());

        a.findViewById(R.id.flSearch).performClick();
        assertTrue(url().endsWith("search.html?userId=1"));
        row(near, 0, R.id.llItem).performClick();
        Intent play = started(UserPlayVideoActivity.class);
        assertEquals(3, JSON.parseObject(play.getStringExtra(UserPlayVideoActivity.EXTRA_START_JOB)).getIntValue("jobId"));
        // The player gets the new city, not 深圳市, as its filter.
        assertEquals("广州市", ((Map<?, ?>) play.getSerializableExtra(UserPlayVideoActivity.EXTRA_FILTER_MAP)).get("city"));
    }

    @Test
    public void talentVideoTabsShowTheirOwnLists() throws Exception {
        for (int i = 0; i < 11; i++) post("video/uploadVideo", "userId=2&videoFile=w" + i + ".mp4"); // like want 2
        // Recruiter 2's collect of job seeker 1 is what puts that job seeker first in the hot tab.
        post("collect/recruiter/add", "recruiterId=2&targetType=3&targetId=1");
        locate(22.548, 114.13, "深圳市");
        recruiter(1);
        RecruiterMainActivity a = Robolectric.buildActivity(RecruiterMainActivity.class).setup().get();
        BravivioRecyclerView<JobWantEntity> near = list(a, RecruiterVideoListFragment.class, "0"), hot = list(a, RecruiterVideoListFragment.class, "1");
        pageAndShowHot(a, near, hot);
        assertEquals(2, near.getData().get(0).getUserId());
        assertEquals(1, hot.getData().get(0).getJobId()); // the most collected job seeker first
        assertEquals("张小明", hot.getData().get(0).getUser().getUserNickName());
        row(hot, 0, R.id.llItem).performClick();
        assertEquals(1, JSON.parseObject(started(RecruiterPlayVideoActivity.class).getStringExtra(UserPlayVideoActivity.EXTRA_START_JOB)).getIntValue("jobId"));
    }
}
