/*
 * Runs the user-side main screen. It ties a locked view pager of four fragments, a native home
 * page and three browser pages, to a bottom tab bar that sends guests to phone login when they
 * pick any tab but the first. onCreate works in a fixed order: layout, full screen, initValue
 * (user-bound request parameters, push alias, theme colour, push listener), initView (pages, tabs,
 * camera button, then the red-packet check), and last the invite-code binding and a version check.
 * String events received through the @Subscribe method drive logout, role switching, version
 * checks and red-packet rechecks. A recorded video comes back to uploadVideo through a static
 * callback on WebJavaScript.
 */
package com.bravivio.hzz.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.BaseEntity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.adapter.BravivioPageFragmentAdapter;
import com.bravivio.android.base.extend.dialog.BravivioDialog;
import com.bravivio.android.base.extend.web.BravivioBaseJavaScript;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.ExitApplication;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.control.BravivioViewPager;
import com.bravivio.base.push.PHConfig;
import com.bravivio.base.push.receiver.JPushTagAliasUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.fragment.BrowserFragment;
import com.bravivio.hzz.fragment.UserHomeFragment2;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.server.WebJavaScript;
import com.bravivio.hzz.utils.AppUtils;
import com.bravivio.hzz.views.SpecialTab;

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

public class UserMainActivity extends BravivioBaseActivity {

    /**
     * Used for both the primary and the primary dark theme colour in initValue.
     */
    public static final String BAR_COLOR = "#000000";

    /**
     * Built in initView from the tab builder; the tab listener also uses it to push guests back to
     * tab 0.
     */
    protected NavigationController mNavigationController;
    protected PageNavigationView pageBottomTabLayout;
    protected BravivioViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_main);
        fullScreen();
        initValue();
        initView();
        checkInviteCode();
        checkAppVersion(false);
    }

    private void initValue() {
        // With a logged-in user, the userId is registered as a final parameter with OKHttpUtils.
        if (HZZApplication.getCurrentUser() != null) {
            OKHttpUtils.addFinalParams("userId", HZZApplication.getCurrentUser().getUserId());
            // The alias is "User" followed by the userId, so userId 42 gives "User42", with the
            // tag "User"; the Logout event removes this alias.
            JPushTagAliasUtils.getInstance(this).setAlias("User"+HZZApplication.getCurrentUser().getUserId()).setTags("User");
        }
        ATheme.getInstance().setColorPrimaryCode(BAR_COLOR).setColorPrimaryDarkCode(BAR_COLOR);
        // On every push, web views get a "Refresh" event and the unread count is refreshed with
        // false; the listener always returns false.
        PHConfig.setOnPushListener(new PHConfig.OnPushListener(){

            @Override
            public boolean onPush(Context context, Intent intent) {
                BravivioBaseJavaScript.postWebViewEvent("Refresh");
                refreshUnread(false);
                return false;
            }
        });
    }


    private void initView() {
        pageBottomTabLayout = getView(R.id.pageBottomTabLayout);
        viewPager = getView(R.id.viewPager);
        // Four pages with an offscreen limit of 5 means every page is within the limit of any
        // other, so switching tabs keeps all four fragments alive.
        viewPager.setLocked(true);
        viewPager.setOffscreenPageLimit(5);
        BravivioPageFragmentAdapter pageFragmentAdapter = new BravivioPageFragmentAdapter(getSupportFragmentManager());
        // Fragment order must match the tab order added below: 0 home, 1 job, 2 service, 3 self,
        // because the tab index selects the pager page.
        pageFragmentAdapter.getFragments().add(new UserHomeFragment2());//首页
        BrowserFragment jobFragment = new BrowserFragment();
        Bundle jobBundle = new Bundle();
        jobBundle.putString("url", ServerRequest.randomJobUrl());
        // The fixed title is only a default; it is replaced by the located city when a location
        // exists and its city is non-empty.
        jobBundle.putString("title", "合肥市");
        if(AppUtils.getMapLocation()!=null && StringUtils.isNotEmpty(AppUtils.getMapLocation().getCity())){
            jobBundle.putString("title", AppUtils.getMapLocation().getCity());
        }
        // The job and service pages get refresh set to true; the self page's bundle leaves it
        // unset.
        jobBundle.putBoolean("refresh", true);
        jobFragment.setArguments(jobBundle);
        pageFragmentAdapter.getFragments().add(jobFragment);
        BrowserFragment serviceFragment = new BrowserFragment();
        Bundle serviceBundle = new Bundle();
        serviceBundle.putString("url", ServerRequest.recruiterServiceUrl());
        serviceBundle.putString("title", "服务");
        serviceBundle.putBoolean("refresh", true);
        serviceFragment.setArguments(serviceBundle);
        pageFragmentAdapter.getFragments().add(serviceFragment);
        BrowserFragment selfFragment = new BrowserFragment();
        Bundle selfBundle = new Bundle();
        selfBundle.putString("url", ServerRequest.selfUrl());
        selfBundle.putString("title", "我的");
        selfFragment.setArguments(selfBundle);
        pageFragmentAdapter.getFragments().add(selfFragment);
        PageNavigationView.CustomBuilder pageBuilder = pageBottomTabLayout.custom();
        pageBuilder.addItem(newItem(R.mipmap.icon_index, "首页", R.mipmap.icon_index_check));
        pageBuilder.addItem(newItem(R.mipmap.icon_job, "职位", R.mipmap.icon_job_check));
        pageBuilder.addItem(newItem(R.mipmap.icon_service, "服务", R.mipmap.icon_service_check));
        pageBuilder.addItem(newItem(R.mipmap.icon_self, "我的", R.mipmap.icon_self_check));
        mNavigationController = pageBuilder.build();
        mNavigationController.addSimpleTabItemSelectedListener(new SimpleTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {
                // A guest who taps, say, tab 3 is sent back to tab 0 and LoginByPhoneActivity is
                // opened with login_type 1; tab 0 is always open.
                if (index != 0 && HZZApplication.getCurrentUser() == null) {
                    mNavigationController.setSelect(0);
                    getActivity(LoginByPhoneActivity.class)
                            .putExtra("login_type", 1)
                            .startActivity();
                }
            }
        });
        // The tab bar is linked to the pager before the adapter is set, so tab selection drives
        // the page shown.
        mNavigationController.setupWithViewPager(viewPager);
        viewPager.setAdapter(pageFragmentAdapter);
        findViewById(R.id.imgCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity(RecordVideoActivity.class).startActivity();
                // The callback goes into a static field after the recording screen is started, so
                // the code that reads WebJavaScript.webResponse reaches this instance; only a
                // successful result is cast to BaseEntity and uploaded.
                WebJavaScript.webResponse = new BravivioBaseJavaScript.WebResponse() {
                    @Override
                    public void callBack(boolean isSuccess, Object result) {
                        if (isSuccess) {
                            uploadVideo((BaseEntity) result);
                        }
                    }

                    @Override
                    public BravivioBaseJavaScript getBaseJavaScript() {
                        return null;
                    }
                };
            }
        });
        // Runs once the view is built, so a logged-in user sees the red-packet dialog or the
        // profile prompts on launch.
        checkRedDialog();
    }

    /**
     * Null data does nothing. Otherwise the entity's url, thumbUrl and duration become videoFile,
     * videoImage and videoDuration, and progress stays up until the server replies, whose text is
     * alerted on success and on failure alike.
     */
    private void uploadVideo(BaseEntity data) {
        if(data == null){
            return;
        }
        Map<String,Object> params = new HashMap<>();
        params.put("videoFile",data.getString("url"));
        params.put("videoImage",data.getString("thumbUrl"));
        params.put("videoDuration",data.getString("duration"));
        showProgress("正在提交数据中，请稍后……");
        ServerRequest.addUserVideo(params, new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String txt, Object params) {
                super.onCallBack(isSuccess, txt, params);
                hideProgress();
                alert(txt);
            }
        });
    }


    /**
     * Each tab uses grey #cccccc text when idle and #F62E2C when checked, with a separate icon per
     * state.
     */
    private BaseTabItem newItem(int drawable, String text, int selectedDrawable) {
        SpecialTab mainTabItem = new SpecialTab(this);
        mainTabItem.initialize(drawable, selectedDrawable, text);
        mainTabItem.setTextDefaultColor(Color.parseColor("#cccccc"));
        mainTabItem.setTextCheckedColor(Color.parseColor("#F62E2C"));
        return mainTabItem;
    }

    @Subscribe
    public void onEvent(String event) {
        // Events are matched without regard to case. Logout clears the user before posting
        // RefreshUserInfo, so the checkRedDialog that event triggers returns at once; then the
        // alias is removed, activities are exited and StartActivity is opened.
        if (event.equalsIgnoreCase("Logout")) {
            HZZApplication.setUser(null);
            EventBus.getDefault().post("RefreshUserInfo");
            JPushTagAliasUtils.getInstance(this).removeAlias();
            ExitApplication.exitApp();
            getActivity(StartActivity.class).startActivity();
        } else if (event.equalsIgnoreCase("CheckVersion")) {
            checkAppVersion(true);
        } else if (event.equalsIgnoreCase("RefreshUnread")) {
            refreshUnread(false);
        }else if (event.equalsIgnoreCase("SwitchRole")) {
            showProgress("正在切换中，请稍后……");
            Map<String, Object> params = new HashMap<>();
            params.put("recruiterPhone", HZZApplication.getCurrentUser().getUserPhone());
            params.put("auto", true);
            ServerRequest.recruiterLogin(params, new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean isSuccess, String txt, RecruiterEntity entity) {
                    super.onCallBackEntity(isSuccess, txt, entity);
                    hideProgress();
                    if (isSuccess) {
                        HZZApplication.setUser(null);
                        ExitApplication.exitApp();
                        HZZApplication.setRecruiter(entity);
                        toast("身份切换成功！");
                        getActivity(RecruiterMainActivity.class).startActivity();
                    } else {
                        alert(txt);
                    }
                }
            });
        } else if (event.equalsIgnoreCase("RefreshUserInfo")) {
            checkRedDialog();
        }
    }


    /**
     * No user: nothing. Packet already taken: only the profile check. A positive redMoney: the
     * packet dialog. Zero or less: the profile check.
     */
    private void checkRedDialog() {
        if (HZZApplication.getCurrentUser() == null) {
            return;
        }
        if (HZZApplication.getCurrentUser().isTakeRed()) {
            checkDoneResume();
            return;
        }
        if (HZZApplication.getCurrentUser().getRedMoney() > 0) {
            final BravivioDialog dialog = new BravivioDialog(context, R.style.AndroidBaseDialogStyleA);
            View redView = LayoutInflater.from(context).inflate(R.layout.view_item_take_red,null);
            redView.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            redView.findViewById(R.id.imgRedOpen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if(checkDoneResume()){//资料完成才允许领取红包
                        AIntent.startBrowser(context, ServerRequest.openRedUrl());
                    }
                }
            });
            TextView tvRedTip = redView.findViewById(R.id.tvRedTip);
            // A redMoney of 5 reads as 5 yuan waiting to be claimed, on two lines.
            tvRedTip.setText("您有"+HZZApplication.getCurrentUser().getRedMoney()+"元\n红包待领取！");
            dialog.setContentView(redView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Touches outside do not close the dialog, so only the close or open image dismisses
            // it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            checkDoneResume();
        }
    }

    /**
     * Returns true only when editResume is 0. A value of 9 prompts real-name verification and
     * opens truthUrl. Any other non-zero value, say 2, prompts completing the profile and opens
     * inputStepUrl(2). Both prompts return false, so callers skip the next step.
     */
    private boolean checkDoneResume(){
        if (HZZApplication.getCurrentUser() == null) {
            return false;
        }
        if(HZZApplication.getCurrentUser().getEditResume() == 9){
            alert("您暂未实名认证，请您前往认证！", new Runnable() {
                @Override
                public void run() {
                    AIntent.startBrowser(context,ServerRequest.truthUrl());
                }
            });
            return false;
        }
        if(HZZApplication.getCurrentUser().getEditResume() != 0){
            alert("您的信息未完善，请您前往完善！", new Runnable() {
                @Override
                public void run() {
                    AIntent.startBrowser(context,ServerRequest.inputStepUrl(HZZApplication.getCurrentUser().getEditResume()));
                }
            });
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called with true here, while the push listener and the RefreshUnread event pass false.
        refreshUnread(true);
    }

    private void refreshUnread(boolean isLoad) {
    }


    /**
     * A non-empty stored invite code is bound on the server. On success the stored code is set to
     * null and the clipboard is overwritten with empty text; on failure both stay, so the next
     * onCreate tries again.
     */
    private void checkInviteCode() {
        if (StringUtils.isNotEmpty(AppUtils.getInviteCode())) {
            ServerRequest.bindCode(AppUtils.getInviteCode(), new SimpleHttpCallBack() {
                @Override
                public void onCallBack(boolean isSuccess, String txt, Object params) {
                    super.onCallBack(isSuccess, txt, params);
                    if (isSuccess) {
                        toast("已自动为您绑定邀请码！");
                        AppUtils.setInviteCode(null);
                        BaseAppUtils.copyText(context, "");
                    }
                }
            });
        }
    }


    /**
     * Set by the first back press and cleared 800 ms later.
     */
    boolean isCanExit = false;

    /**
     * The first press shows a toast naming the app and opens an 800 ms window through the
     * inherited handler; a second press inside that window exits all activities, while a later one
     * starts over.
     */
    @Override
    public void onBackPressed() {
        if (isCanExit) {
            ExitApplication.exitApp();
        } else {
            Toasty.normal(context,"再按一次退出"+BaseAppUtils.getApplicationName(context),Toast.LENGTH_LONG).show();
            isCanExit = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isCanExit = false;
                }
            }, 800);
        }
    }
}
