/*
 * Entry screen for phone-number login and for binding a phone number to a WeChat account, serving
 * users or recruiters according to the login-type extra. A single text watcher enables the next
 * button once the number is long enough, and next hands the number, both account ids and the login
 * type to the code-verification screen. WeChat login first obtains an access token, then exchanges
 * it with the user or recruiter endpoint. An account without a phone reopens this screen in
 * binding mode with its id; otherwise the account is stored, a login event is posted and the main
 * screen is opened. The password entry forwards the same login type.
 */
package com.bravivio.hzz.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.extend.content.TouchableMovementMethod;
import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.listener.OnBravivioLoginListener;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class LoginByPhoneActivity extends BravivioBaseSlidingActivity {

    private TextView tvTitle, tvNext, tvInfo;
    private EditText etPhone;
    /**
     * -1 means there is no account to bind; the WeChat flow below opens this screen with a real id
     * when the account has no phone.
     */
    private int userId = -1;
    private int recruiterId = -1;
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_RECRUITER_ID = "recruiter_id";

    /**
     * Same key value as LoginByPasswordActivity's; 1 selects the user flows, and any other value
     * selects the recruiter flows.
     */
    public static final String EXTRA_LOGIN_TYPE = "login_type";
    /**
     * Stays 0 if the intent has no extras, which selects the recruiter branches.
     */
    private int loginType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone);
        fullScreen(true);
        if (getIntent().getExtras() != null) {
            userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
            recruiterId = getIntent().getIntExtra(EXTRA_RECRUITER_ID, -1);

            loginType = getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 1);
        }
        initView();

    }

    private void initView() {
        tvTitle = findViewById(R.id.tvTitle);

        etPhone = findViewById(R.id.etPhone);
        tvNext = findViewById(R.id.tvNext);

        tvInfo = getView(R.id.tvInfo);

        // This movement method lets the two agreement links below receive taps.
        tvInfo.setMovementMethod(TouchableMovementMethod.getInstance());
        LinkBuilder linkBuilder = LinkBuilder.from(context, "登录即表示已阅读并同意《用户服务协议》和《隐私政策》");
        Link linkProtocol = new Link("《用户服务协议》")
                .setTextColor(getColorAccent())
                .setUnderlined(false)
                .setTextColorOfHighlightedLink(Color.TRANSPARENT)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        AIntent.startBrowser(context, ServerRequest.protocolUserUrl());
                    }
                });
        Link linkYszc = new Link("《隐私政策》")
                .setTextColor(getColorAccent())
                .setUnderlined(false)
                .setTextColorOfHighlightedLink(Color.TRANSPARENT)
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        AIntent.startBrowser(context, ServerRequest.protocolPrivacyUrl());
                    }
                });
        linkBuilder.addLink(linkProtocol);
        linkBuilder.addLink(linkYszc);
        tvInfo.setText(linkBuilder.build());

        // Either id being set switches to binding mode: the title changes, and the WeChat and
        // password-login entries are hidden, leaving next as the way forward.
        if (userId != -1 || recruiterId != -1) {
            tvTitle.setText("绑定手机号码");
            findViewById(R.id.imgWx).setVisibility(View.GONE);
            findViewById(R.id.tvLoingByPwd).setVisibility(View.GONE);
        }
        // The watcher re-checks the button on every change to the phone field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etPhone.addTextChangedListener(textWatcher);
    }

    /**
     * Next is enabled at 11 or more characters, so 10 characters keep it disabled; no upper limit
     * is checked here.
     */
    private void checkLogin() {
        tvNext.setEnabled(etPhone.length() >= 11);
    }


    public void onClickByLogin(View view) {
        switch (view.getId()) {
            case R.id.imgWx:
                wxLogin();
                break;
            case R.id.tvLoingByPwd:
                // Forwards loginType so the password screen logs into the same kind of account.
                getActivity(LoginByPasswordActivity.class)
                        .putExtra(LoginByPasswordActivity.EXTRA_LOGIN_TYPE, loginType)
                        .startActivity();
                break;
            case R.id.tvNext:
                // The phone goes under "send_phone", while the ids and type reuse this class's
                // keys; the ids stay -1 unless this screen was opened for binding.
                getActivity(ValidCodeActivity.class)
                        .putExtra("send_phone", etPhone.getText().toString())
                        .putExtra(EXTRA_USER_ID, userId)
                        .putExtra(EXTRA_RECRUITER_ID, recruiterId)
                        .putExtra(EXTRA_LOGIN_TYPE, loginType)
                        .startActivity();
                break;
        }
    }

    private void wxLogin() {
        // This progress covers authorization; the success handler swaps it for a second message
        // during the server exchange, and the failure handler just hides it.
        showProgress("发起微信授权中……");
        BravivioLoginUtils.wxAuthor(new OnBravivioLoginListener<String>() {
            @Override
            public void onLoginSuccess(String accessToken) {
                hideProgress();
                showProgress("授权成功，微信登录中……");
                if (loginType == 1) {
                    ServerRequest.wxLogin(accessToken, new SimpleHttpCallBack<UserEntity>() {
                        @Override
                        public void onCallBackEntity(boolean isSuccess, String message, UserEntity entity) {
                            super.onCallBackEntity(isSuccess, message, entity);
                            hideProgress();
                            if (isSuccess) {
                                // isEmpty is true for a null or "" phone; in that case a new
                                // instance of this screen opens in binding mode with the user id,
                                // nothing is stored, and the current screen is not finished.
                                if (StringUtils.isEmpty(entity.getUserPhone())) {
                                    getActivity(LoginByPhoneActivity.class)
                                            .putExtra(LoginByPhoneActivity.EXTRA_USER_ID, entity.getUserId())
                                            .putExtra(EXTRA_LOGIN_TYPE, loginType)
                                            .startActivity();
                                    toast("请绑定手机号码！");
                                } else {
                                    // Same success sequence as password login: store the user,
                                    // post "LoginSuccess", open the user main screen and finish.
                                    HZZApplication.setUser(entity);
                                    toast("登录成功！");
                                    EventBus.getDefault().post("LoginSuccess");
                                    getActivity(UserMainActivity.class).startActivity();
                                    finish();
                                }

                            } else {
                                alert(message);
                            }
                        }
                    });

                } else {
                    ServerRequest.recruiterWxLogin(accessToken, new SimpleHttpCallBack<RecruiterEntity>() {
                        @Override
                        public void onCallBackEntity(boolean isSuccess, String message, RecruiterEntity entity) {
                            super.onCallBackEntity(isSuccess, message, entity);
                            hideProgress();
                            if (isSuccess) {
                                // Recruiter mirror of the check above: an empty recruiter phone
                                // opens binding mode with the recruiter id instead of logging in.
                                if (StringUtils.isEmpty(entity.getRecruiterPhone())) {
                                    getActivity(LoginByPhoneActivity.class)
                                            .putExtra(LoginByPhoneActivity.EXTRA_RECRUITER_ID, entity.getRecruiterId())
                                            .putExtra(EXTRA_LOGIN_TYPE, loginType)
                                            .startActivity();
                                    toast("请绑定手机号码！");
                                } else {
                                    // Stores the recruiter before posting the event and switching
                                    // to the recruiter main screen.
                                    HZZApplication.setRecruiter(entity);
                                    toast("登录成功！");
                                    EventBus.getDefault().post("LoginSuccess");
                                    getActivity(RecruiterMainActivity.class).startActivity();
                                    finish();
                                }

                            } else {
                                alert(message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onLoginFail(String info) {
                hideProgress();
                alert("微信授权失败", info);
            }
        });
    }
}
