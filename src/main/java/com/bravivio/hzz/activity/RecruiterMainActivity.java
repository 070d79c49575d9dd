/*
 * Main screen for the recruiter role: a five-item bottom tab bar drives a ViewPager whose
 * fragments sit in the same order, with the middle tab opening the job-posting page in the browser
 * instead of a page. At creation the recruiter's id is registered as a global HTTP parameter and
 * as the push alias, so HZZApplication.getRecruiter() must already be set. The camera button
 * starts RecordVideoActivity and leaves a WebResponse in WebJavaScript.webResponse, which that
 * activity calls after its upload so uploadVideo can submit the returned URLs. String events
 * posted on EventBus handle logout, version check, unread refresh and switching to the user role.
 */
package com.bravivio.hzz.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.adapter.BravivioPageFragmentAdapter;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.fragment.BrowserFragment;
import com.bravivio.hzz.fragment.RecruiterHomeFragment2;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;
import com.bravivio.hzz.views.SpecialTab;
import com.bravivio.hzz.views.SpecialTabRound;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.SimpleTabItemSelectedListener;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RecruiterMainActivity extends BravivioBaseActivity {

    protected PageNavigationView  pageBottomTabLayout;
    protected NavigationController mNavigationController;
    protected BravivioViewPager viewPager;


    /**
     * Builds a normal tab whose text is grey when unselected and red when selected.
     */
    private BaseTabItem newItem(int drawable, int checkedDrawable, String text) {
        SpecialTab mainTab = new SpecialTab(this);
        mainTab.initialize(drawable, checkedDrawable, text);
        mainTab.setTextDefaultColor(Color.parseColor("#cccccc"));
        mainTab.setTextCheckedColor(Color.parseColor("#F62E2C"));
        return mainTab;
    }

    /**
     * Builds the round middle tab; the same icon is passed for both states.
     */
    private BaseTabItem newRoundItem(int drawable, int checkedDrawable, String text) {
        SpecialTabRound mainTab = new SpecialTabRound(this);
        mainTab.initialize(drawable, checkedDrawable, text);
        return mainTab;
    }

    /**
     * Set to true for 800 ms after a first back press; a second press inside that window exits.
     */
    boolean isCanExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recruiter_main);
        fullScreen();
        initValue();
        initView();

        checkAppVersion(false);
    }

    /**
     * Used as both the primary and primary-dark theme color.
     */
    public static final String BAR_COLOR = "#000000";

    private void initValue() {
        // getRecruiter() is used directly here, so a missing recruiter would throw at creation.
        OKHttpUtils.addFinalParams("recruiterId", HZZApplication.getRecruiter().getRecruiterId());
        // The alias joins the prefix with the id, e.g. id 42 gives "Recruiter42", with the tag
        // "Recruiter".
        JPushTagAliasUtils.getInstance(this).setAlias("Recruiter" + HZZApplication.getRecruiter().getRecruiterId()).setTags("Recruiter");
        ATheme.getInstance()
                .setColorPrimaryCode(BAR_COLOR)
                .setColorPrimaryDarkCode(BAR_COLOR);
        // Every push asks web pages to refresh through a "Refresh" event and calls
        // refreshUnread(false).
        PHConfig.setOnPushListener(new PHConfig.OnPushListener() {
            @Override
            public boolean onPush(Context context, Intent notifyIntent) {
                BravivioBaseJavaScript.postWebViewEvent("Refresh");
                refreshUnread(false);
                return false;
            }
        });
    }

    private void initView() {
        pageBottomTabLayout = getView(R.id.pageBottomTabLayout);
        viewPager = getView(R.id.viewPager);
        viewPager.setLocked(true);
        // A limit of 5 keeps all five pages alive, so browser fragments are not recreated when
        // switching tabs.
        viewPager.setOffscreenPageLimit(5);
        BravivioPageFragmentAdapter fragmentAdapter = new BravivioPageFragmentAdapter(getSupportFragmentManager());
        // Fragment order must match the tab items added below, since the navigation controller
        // maps tabs to pages by index.
        fragmentAdapter.getFragments().add(new RecruiterHomeFragment2()); // 首页

        BrowserFragment jobFragment = new BrowserFragment();
        Bundle jobBundle = new Bundle();
        jobBundle.putString("url", ServerRequest.recruiterRefreshJobUrl());
        // The job tab title defaults to "合肥市" and is replaced by the located city when one is
        // known.
        jobBundle.putString("title", "合肥市");
        if (AppUtils.getMapLocation() != null && StringUtils.isNotEmpty(AppUtils.getMapLocation().getCity())) {
            jobBundle.putString("title", AppUtils.getMapLocation().getCity());
        }
        jobBundle.putBoolean("refresh", true);
        jobFragment.setArguments(jobBundle);
        fragmentAdapter.getFragments().add(jobFragment); // 职位

        // Blank page at index 2; selecting that tab is reverted below, so it is never shown.
        fragmentAdapter.getFragments().add(new Fragment()); // 发布
        BrowserFragment serviceFragment = new BrowserFragment();
        Bundle serviceBundle = new Bundle();
        serviceBundle.putString("url", ServerRequest.recruiterServiceUrl());
        serviceBundle.putString("title", "服务");
        serviceBundle.putBoolean("refresh", true);
        serviceFragment.setArguments(serviceBundle);
        fragmentAdapter.getFragments().add(serviceFragment); // 服务

        BrowserFragment selfFragment = new BrowserFragment();
        Bundle selfBundle = new Bundle();
        selfBundle.putString("url", ServerRequest.recruiterSelfUrl());
        selfBundle.putString("title", "我的");
        selfFragment.setArguments(selfBundle);
        fragmentAdapter.getFragments().add(selfFragment); // 个人中心

        PageNavigationView.CustomBuilder builder = pageBottomTabLayout.custom();

        builder.addItem(newItem(R.mipmap.icon_index, R.mipmap.icon_index_check, "首页"));
        builder.addItem(newItem(R.mipmap.icon_job, R.mipmap.icon_job_check, "职位"));
        builder.addItem(newRoundItem(R.mipmap.icon_job_send, R.mipmap.icon_job_send, "发布"));
        builder.addItem(newItem(R.mipmap.icon_service, R.mipmap.icon_service_check, "服务"));
        builder.addItem(newItem(R.mipmap.icon_self, R.mipmap.icon_self_check, "我的"));

        mNavigationController = builder.build();
        mNavigationController.addSimpleTabItemSelectedListener(new SimpleTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {
                // Tab 2 snaps back to the previous tab and opens the job-posting URL in the
                // browser. Tab 0, or any tab while a recruiter is set, stays selected; otherwise
                // the bar returns to tab 0 and phone login opens with login_type 2.
                if (index == 2) {
                    mNavigationController.setSelect(old);
                    AIntent.startBrowser(context, ServerRequest.recruiterPostJobUrl());
                } else if (index == 0 || HZZApplication.getRecruiter() != null) {
                    // 不改变.
                } else {
                    mNavigationController.setSelect(0);
                    getActivity(LoginByPhoneActivity.class)
                            .putExtra("login_type", 2)
                            .startActivity();
                }
            }
        });

        mNavigationController.setupWithViewPager(viewPager);
        viewPager.setAdapter(fragmentAdapter);
        findViewById(R.id.imgCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is stored after starting the recorder; RecordVideoActivity calls it
                // with the upload's BaseEntity, which is cast here.
                getActivity(RecordVideoActivity.class).startActivity();
                WebJavaScript.webResponse = new BravivioBaseJavaScript.WebResponse() {
                    @Override
                    public void callBack(boolean isSuccess, Object response) {
                        if (isSuccess) {
                            uploadVideo((BaseEntity) response);
                        }
                    }

                    @Override
                    public BravivioBaseJavaScript getBaseJavaScript() {
                        return null;
                    }
                };
            }
        });
    }


    /**
     * Maps the upload response's url, thumbUrl and duration to videoFile, videoImage and
     * videoDuration and submits them. The server's message is shown whether or not the request
     * succeeded; a null entity sends nothing.
     */
    private void uploadVideo(BaseEntity videoEntity) {
        if (videoEntity == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("videoFile", videoEntity.getString("url"));
        params.put("videoImage", videoEntity.getString("thumbUrl"));
        params.put("videoDuration", videoEntity.getString("duration"));
        RecruiterMainActivity.this.showProgress("正在提交数据中，请稍后……");
        ServerRequest.addRecruiterVideo(params, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object entity) {
                super.onCallBack(isSuccess, message, entity);
                hideProgress();
                alert(message);
            }
        });
    }

    /**
     * 退出
     */
    @Override
    public void onBackPressed() {
        // Double-press exit: a press at 0 ms sets the flag, and another at 500 ms exits. At 900 ms
        // the flag has been reset, so the toast shows again.
        if (isCanExit) {
            ExitApplication.exitApp();
        } else {
            Toasty.normal(context, "再按一次退出" + BaseAppUtils.getApplicationName(context), Toast.LENGTH_LONG).show();
            isCanExit = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCanExit = false;
                }
            }, 800);
        }
    }

    @Subscribe
    public void onEvent(String action) {
        Log.d("STAG", "ACTION:" + action);
        if (action.equalsIgnoreCase("Logout")) {
            // Clears both user and recruiter, tells other screens to refresh, drops the push
            // alias, closes the app's activities and returns to the start screen.
            HZZApplication.setUser(null);
            HZZApplication.setRecruiter(null);
            EventBus.getDefault().post("RefreshUserInfo");
            JPushTagAliasUtils.getInstance(this).removeAlias();
            ExitApplication.exitApp();
            getActivity(StartActivity.class).startActivity();
        } else if (action.equalsIgnoreCase("CheckVersion")) {
            checkAppVersion(true);
        } else if (action.equalsIgnoreCase("RefreshUnread")) {
            refreshUnread(false);
        } else if (action.equalsIgnoreCase("SwitchRole")) {
            // Logs in again with the recruiter's phone and auto set to true. On success the
            // recruiter is cleared, the app's activities are closed and the returned user is
            // stored before the user main screen opens.
            showProgress("正在切换中，请稍后……");
            Map<String, Object> params = new HashMap<>();
            params.put("userPhone", HZZApplication.getRecruiter().getRecruiterPhone());
            params.put("auto", true);
            ServerRequest.login(params, new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean isSuccess, String message, UserEntity userEntity) {
                    super.onCallBackEntity(isSuccess, message, userEntity);
                    hideProgress();
                    if (isSuccess) {
                        HZZApplication.setRecruiter(null);
                        ExitApplication.exitApp();
                        HZZApplication.setUser(userEntity);
                        getActivity(UserMainActivity.class).startActivity();
                        toast("身份切换成功！");
                    } else {
                        alert(message);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUnread(true);
    }

    private void refreshUnread(boolean isFirst) {

    }
}
