/*
 * Tests push handling by sending JPush-style broadcasts into the manifest's receivers and checking
 * the events, started activities, log lines under the tag STAG, the alias and tag storage. push
 * gives each broadcast the app's category and package, message id "1" and a JSON extra, then runs
 * the main looper so the receiver's work has happened before any check. The test subscribes itself
 * to EventBus to collect the Intent events posted for chat messages. Tag changes are checked in
 * two places, the "PushTags" cache value and the "jpush" shared preferences.
 */
package com.bravivio.hzz.push;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amap.api.location.AMapLocation;

import com.bravivio.android.base.AConfig;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.receiver.JPushResultReceiver;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;
import com.bravivio.hzz.AppTestBase;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.activity.StartActivity;
import com.bravivio.hzz.activity.UserMainActivity;
import com.bravivio.hzz.activity.WelcomeActivity;
import com.bravivio.hzz.utils.AppUtils;

import cn.jpush.android.api.JPushMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push receiver, tags and alias: JPush broadcasts through the manifest's receivers. */
public class PushTest extends AppTestBase {

    /**
     * The application that receives the broadcasts.
     */
    Application app;
    /**
     * The shared preferences that the test reads to see which tags are currently set.
     */
    SharedPreferences jpush;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        jpush = app.getSharedPreferences("jpush", Context.MODE_PRIVATE);
        // Runs work that was already posted, so a test starts with an idle looper.
        ShadowLooper.idleMainLooper();
    }

    /** A JPush broadcast "cn.jpush.android.intent.ACTION". */
    void push(String action, String extra) {
        // The category and package limit delivery to this app's receivers.
        app.sendBroadcast(new Intent("cn.jpush.android.intent." + action).addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("cn.jpush.android.MSG_ID", "1").putExtra("cn.jpush.android.EXTRA", extra));
        ShadowLooper.idleMainLooper();
    }

    void tagEvent(String action, String tag) {
        EventBus.getDefault().post(new Intent().putExtra("EXTRA_DO_ACTION", action).putExtra("EXTRA_DATA", tag));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts STAG log entries that contain text, for example one failure line per failed alias
     * attempt.
     */
    int logs(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("STAG")) {
            if (item.msg.contains(text)) n++;
        }
        return n;
    }

    /**
     * Filled only once the test has registered itself on EventBus.
     */
    List<Intent> chats = new ArrayList<>();

    @Subscribe
    public void onEvent(Intent chat) {
        chats.add(chat);
    }

    @Test
    public void customMessageBecomesEventOnUserMain() throws Exception {
        user(1);
        AppUtils.setMapLocation(new AMapLocation(""));
        Robolectric.buildActivity(UserMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("User1", alias());
        EventBus.getDefault().register(this);
        while (next() != null) ;
        // A custom message whose action is the chat action arrives as an Intent event carrying its
        // data "7".
        push("MESSAGE_RECEIVED", "{\"action\":\"ACTION_CHAT_MESSAGE\",\"data\":\"7\"}");
        assertEquals("7", chats.get(0).getStringExtra("EXTRA_DATA"));
        // A Logout action is not passed on as a chat event; it signs the user out, clears the
        // alias and opens the start screen.
        push("MESSAGE_RECEIVED", "{\"action\":\"Logout\"}");
        assertEquals(1, chats.size());
        assertNull(HZZApplication.getCurrentUser());
        assertNull(alias());
        started(StartActivity.class);
    }

    @Test
    public void openedNotificationStartsLauncherUnlessListenerTakesIt() {
        // A listener that returns true takes the opened notification, so nothing starts.
        PHConfig.setOnPushListener((c, intent) -> true);
        push("NOTIFICATION_OPENED", null);
        assertNull(next());
        PHConfig.setOnPushListener(null);
        push("NOTIFICATION_OPENED", null);
        // Without a listener, the launcher screen starts with FLAG_ACTIVITY_NEW_TASK, which
        // Android needs when starting an activity from a non-activity context.
        assertTrue((started(WelcomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aliasResultsReachUtilsAndBusyCodeRetriesOnce() {
        JPushTagAliasUtils utils = JPushTagAliasUtils.getInstance(app);
        utils.setAlias("bad alias"); // 6003: not retried
        ShadowLooper.idleMainLooper();
        assertEquals(1, logs("setAlias操作失败"));
        utils.setAlias("A");
        utils.setAlias("B"); // refused with 6022 while the first is unanswered
        ShadowLooper.idleMainLooper();
        assertEquals("A", alias());
        assertEquals(1, logs("setAlias操作成功"));
        assertEquals(1, logs("10秒后重试"));
        JPushMessage busy = null;
        // Finds the result refused with busy code 6022 among the broadcasts sent so far.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            JPushMessage m = (JPushMessage) i.getSerializableExtra("message");
            if (m != null && m.getErrorCode() == 6022) busy = m;
        }
        // Passing the busy result in again replaces the retry that is already pending instead of
        // adding one, so the failure count stays at 1.
        new JPushResultReceiver().onCheckTagOperatorResult(app, busy); // replaces the pending retry
        assertEquals(1, logs("setAlias操作失败"));
        // After nine seconds the alias is still A; within the next thirty, the one retry has run
        // and set B, so the retry start is logged once.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals("A", alias());
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("B", alias());
        assertEquals(1, logs("开始极光重试操作"));
    }

    @Test
    public void tagCacheRules() {
        BaseAppUtils.setCacheValue("PushTags", "[\"old\"]");
        // Starting up restores the cached tags into PHConfig.pushTags.
        PHConfig.initConfig(app); // a start restores the cached tags and subscribes to the tag events
        ShadowLooper.idleMainLooper();
        assertEquals(Set.of("old"), PHConfig.pushTags);
        AConfig.OnPushListener tags = AConfig.onTagsListener;
        // A tag containing a space is dropped, so only "a" is stored, and setTags with no tags
        // changes nothing.
        tags.setTags("a", "b c");
        tags.setTags(); // ignored
        ShadowLooper.idleMainLooper();
        assertEquals("[\"a\"]", BaseAppUtils.getCacheValue("PushTags"));
        assertEquals(Set.of("a"), jpush.getStringSet("tags", null));
        // Adding d and then removing a leaves d in the cache, the listener and the jpush
        // preferences.
        tags.addTags("d");
        ShadowLooper.idleMainLooper();
        tags.removeTags("a");
        ShadowLooper.idleMainLooper();
        assertEquals("[\"d\"]", BaseAppUtils.getCacheValue("PushTags"));
        assertEquals(Set.of("d"), tags.getAllTags());
        assertEquals(Set.of("d"), jpush.getStringSet("tags", null));
        // The set-tag event adds a tag to those already there, giving d and e; the remove event
        // then leaves only e.
        tagEvent("ACTION_SET_TAG", "e");
        assertEquals(Set.of("d", "e"), jpush.getStringSet("tags", null));
        tagEvent("ACTION_REMOVE_TAG", "d");
        assertEquals("[\"e\"]", BaseAppUtils.getCacheValue("PushTags"));
        assertEquals(Set.of("e"), jpush.getStringSet("tags", null));
    }
}
