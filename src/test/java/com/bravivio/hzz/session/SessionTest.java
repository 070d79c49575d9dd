/*
 * Robolectric tests of how a saved login is handled at app start and how requests carry the
 * session. launch seeds a saved user or recruiter, starts WelcomeActivity and returns the class of
 * the first activity intent it sends. refresh calls ServerRequest.refreshUser and pairs the
 * callback's result with the token and fields the in-test server last received, so two calls can
 * be compared and fields watched as the session is cleared.
 */
package com.bravivio.hzz.session;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.activity.*;
import com.bravivio.hzz.entity.*;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;

public class SessionTest extends AppTestBase {

    /** Saves a session as a former run left it, launches WelcomeActivity with a GPS fix and returns the screen it opens. */
    private String launch(String key, String json) throws Exception {
        // A null key seeds nothing, so the launch runs with whatever session is already in memory.
        if (key != null) BaseAppUtils.memoryDataInfo.edit().putString(key, json).commit();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // A one-element array lets the lambda write the result, since a local captured by a lambda
        // must be effectively final.
        String[] to = {null};
        located(() -> {
            Intent i = next(); // the permission request has no component
            if (i != null && i.getComponent() != null) to[0] = i.getComponent().getClassName();
            // The predicate stays false until an intent naming an activity class arrives, so
            // intents with no component are passed over.
            return to[0] != null;
        });
        return to[0];
    }

    @Test
    public void launchRefreshesSavedSessionAndRoutes() throws Exception {
        // The server's copy gets a new nickname, so the check after launch shows the saved '旧' was
        // replaced by a refresh, not just read back.
        server.user(1).put("userNickName", "新昵称");
        assertEquals(UserMainActivity.class.getName(), launch("UserInfo", "{userId:1,userNickName:'旧'}"));
        assertEquals("新昵称", HZZApplication.getCurrentUser().getUserNickName());
        assertEquals(30.27, AppUtils.getMapLocation().getLatitude(), 0.01);
        // The session is reset between launches, so the second launch starts from only the
        // recruiter it seeds.
        resetSession();
        assertEquals(RecruiterMainActivity.class.getName(), launch("RecruiterInfo", "{recruiterId:2}"));
        assertEquals("13800000002", HZZApplication.getRecruiter().getRecruiterPhone());
    }

    @Test
    public void failedRefreshClearsSessionAndOpensStart() throws Exception {
        // Id 999 fails the refresh: the start screen opens, and both the in-memory session and the
        // stored entry are cleared.
        assertEquals(StartActivity.class.getName(), launch("UserInfo", "{userId:999}"));
        assertNull(HZZApplication.getCurrentUser());
        assertNull(BaseAppUtils.memoryDataInfo.getString("UserInfo", null));
        assertEquals(StartActivity.class.getName(), launch("RecruiterInfo", "{recruiterId:999}"));
        assertNull(HZZApplication.getRecruiter());
        assertNull(BaseAppUtils.memoryDataInfo.getString("RecruiterInfo", null));
    }

    /** Refreshes the user through the app and returns {success, token, fields} as the server saw them. */
    private Object[] refresh() throws Exception {
        // Null means no answer yet; the callback stores success there.
        final Boolean[] ok = {null};
        ServerRequest.refreshUser(new SimpleHttpCallBack<UserEntity>() {
            @Override
            public void onCallBackEntity(boolean success, String message, UserEntity entity) {
                ok[0] = success;
            }
        });
        assertTrue(waitFor(() -> ok[0] != null));
        JSONObject last = server.lastRequest();
        return new Object[]{ok[0], last.getString("token"), last.getJSONObject("fields")};
    }

    @Test
    public void tokenIsFreshAndSessionParamsFollowTheSession() throws Exception {
        user(2);
        recruiter(1);
        // Two refreshes in a row, so their tokens can be compared.
        Object[] a = refresh(), b = refresh();
        assertEquals(true, a[0]);
        assertFalse(((String) a[1]).isEmpty());
        assertNotEquals(a[1], b[1]);
        assertEquals("2", ((JSONObject) a[2]).get("userId"));
        assertEquals("1", ((JSONObject) a[2]).get("recruiterId"));
        // With no user, the refresh reports failure and userId leaves the fields while recruiterId
        // stays; with no recruiter too, the fields are empty.
        HZZApplication.setUser(null);
        Object[] c = refresh();
        assertEquals(false, c[0]);
        assertFalse(((JSONObject) c[2]).containsKey("userId"));
        assertEquals("1", ((JSONObject) c[2]).get("recruiterId"));
        HZZApplication.setRecruiter(null);
        assertTrue(((JSONObject) refresh()[2]).isEmpty());
    }
}
