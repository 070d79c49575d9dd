/*
 * Splash screen that decides where the app opens. After setting up theme and full screen, it
 * checks permissions and requests the device location. When a location arrives, it is stored, and
 * then the stored job-seeker account is refreshed, or failing that the stored recruiter account.
 * After a 1.5 s delay it opens the matching main screen, or the start screen when there is no
 * stored account or the refresh fails. Back presses are ignored, so the only way out is this
 * navigation.
 */
package com.bravivio.hzz.activity;

import android.content.Intent;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.bravivio.android.base.ATheme;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.base.map.listener.OnBravivioLocationListener;
import com.bravivio.base.map.utils.BravivioMapUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.bravivio.hzz.utils.AppUtils;

public class WelcomeActivity extends BravivioBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        fullScreen(true);
        ATheme.getInstance().init(this);
        // Set before open(), which hands context to the map utility and to the intents.
        context = this;
        checkPermission();
        open();

    }

    public void open() {
        new BravivioMapUtils(context).startLocation(new OnBravivioLocationListener() {
            @Override
            public void onLocation(AMapLocation aMapLocation) {
                // A null location leads to no navigation at all, and the splash screen stays up.
                if (aMapLocation != null) {
                    AppUtils.setMapLocation(aMapLocation);
                    // The job-seeker account is checked first, so if both accounts are stored,
                    // only the user is refreshed.
                    if (HZZApplication.getCurrentUser() !=null) {
                        ServerRequest.refreshUser(new SimpleHttpCallBack<UserEntity>() {
                            @Override
                            public void onCallBackEntity(boolean success, String msg, UserEntity obj) {
                                super.onCallBackEntity(success, msg, obj);
                                if (success) {
                                    HZZApplication.setUser(obj);
                                    openUser();
                                }else{
                                    // A failed refresh clears the stored account before the start
                                    // screen opens, so the next launch goes straight to the start
                                    // screen.
                                    HZZApplication.setUser(null);
                                    openStart();
                                }
                            }
                        });
                    }else if (HZZApplication.getRecruiter() !=null ){
                        ServerRequest.refreshRecruiter(new SimpleHttpCallBack<RecruiterEntity>() {
                            @Override
                            public void onCallBackEntity(boolean success, String msg, RecruiterEntity obj) {
                                super.onCallBackEntity(success, msg, obj);
                                if (success) {
                                    HZZApplication.setRecruiter(obj);
                                    openRecruiter();
                                }else{
                                    // A failed refresh clears the stored recruiter before the
                                    // start screen opens.
                                    HZZApplication.setRecruiter(null);
                                    openStart();
                                }
                            }
                        });
                    }else{
                        openStart();
                    }

                }
            }
        });
    }

    /**
     * Each open method waits 1500 ms and then finishes this activity, so Back cannot return to the
     * splash screen.
     */
    private void openUser() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(context, UserMainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    private void openRecruiter() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(context, RecruiterMainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    private void openStart() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(context, StartActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @Override
    public void onBackPressed() {

    }


}
