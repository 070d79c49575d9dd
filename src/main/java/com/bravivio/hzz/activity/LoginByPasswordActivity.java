/*
 * Signs in with a phone number and password, as either a user or a recruiter depending on the
 * login-type extra. Both input fields share one text watcher, which keeps the login button enabled
 * only while both lengths pass. The agreement line below is built from two clickable links that
 * open the service and privacy pages in a browser. Tapping login checks the fields and sends the
 * phone number and the MD5 of the password to the matching server call. On success the returned
 * account is stored on the application, a login event is posted and this screen is replaced by the
 * matching main screen.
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
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.MD5Encrypt;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.server.ServerRequest;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginByPasswordActivity extends BravivioBaseSlidingActivity {

    private TextView tvLogin, tvInfo;
    private EditText etPhone, etPassword;
    /**
     * Intent key read in onCreate; a value of 1 selects the user login, and any other value
     * selects the recruiter login.
     */
    public static final String EXTRA_LOGIN_TYPE = "login_type";
    /**
     * Stays 0 when the intent carries no extras at all, which sends login() down the recruiter
     * branch; with extras present but no such key it defaults to 1.
     */
    private int loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_password);
        if (getIntent().getExtras() != null) {
            loginType = getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 1);
        }
        initView();

    }

    private void initView() {
        tvLogin = findViewById(R.id.tvLogin);

        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);

        // One watcher serves both fields, so an edit in either one re-runs checkLogin.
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
        etPassword.addTextChangedListener(textWatcher);


        tvInfo = getView(R.id.tvInfo);

        // This movement method lets taps on the link spans in tvInfo reach their click listeners.
        tvInfo.setMovementMethod(TouchableMovementMethod.getInstance());
        LinkBuilder linkBuilder = LinkBuilder.from(context, "登录即表示已阅读并同意《用户服务协议》和《隐私政策》");
        // Each Link matches its bracketed title inside the sentence above and opens the
        // corresponding server page in a browser.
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
    }


    /**
     * Enables login only when the phone field has at least 11 characters and the password at least
     * 6; for example, an 11-character phone with a 5-character password leaves it disabled, and
     * one more password character enables it.
     */
    private void checkLogin() {
        tvLogin.setEnabled(etPhone.length() >= 11 && etPassword.length() >= 6);
    }


    /**
     * Dispatches by view id; only tvLogin is handled, and any other id does nothing.
     */
    public void onClickByLogin(View view) {
        switch (view.getId()) {
            case R.id.tvLogin:
                login();

                break;
        }
    }

    public void login() {
        // A null result from checkNull, which is given the field and its prompt message, ends the
        // login attempt here.
        Object phone = EditUtils.checkNull(findViewById(R.id.etPhone), "请输入手机号码！", this);
        if (phone == null) {
            return;
        }

        Object password = EditUtils.checkNull(findViewById(R.id.etPassword), "请输入登录密码！", this);
        if (password == null) {
            return;
        }

        // Progress is shown before the request, and each callback hides it before branching on the
        // result.
        showProgress("正在登录中，请稍后……");
        Map<String, Object> map = new HashMap<>();
        if (loginType == 1) {
            map.put("userPhone", phone);
            // Only the MD5 digest of the entered password goes into the request map.
            map.put("userPassword", MD5Encrypt.MD5(password.toString()));

            ServerRequest.login(map, new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean isSuccess, String message, UserEntity entity) {
                    super.onCallBackEntity(isSuccess, message, entity);
                    hideProgress();
                    if (isSuccess) {
                        // The account is stored before the event is posted and the main screen
                        // opened, so it is already set when both happen.
                        HZZApplication.setUser(entity);
                        toast("登录成功！");
                        EventBus.getDefault().post("LoginSuccess");
                        getActivity(UserMainActivity.class).startActivity();
                        // Finishing removes this screen, so going back from the main screen does
                        // not return here.
                        finish();
                    } else {
                        // On failure the server message is shown and the screen stays open for
                        // another try.
                        alert(message);
                    }
                }
            });
        } else {
            // The recruiter branch uses recruiter-prefixed keys, calls recruiterLogin and stores
            // the result through setRecruiter, otherwise mirroring the user flow.
            map.put("recruiterPhone", phone);
            map.put("recruiterPassword", MD5Encrypt.MD5(password.toString()));

            ServerRequest.recruiterLogin(map, new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean isSuccess, String message, RecruiterEntity entity) {
                    super.onCallBackEntity(isSuccess, message, entity);
                    hideProgress();
                    if (isSuccess) {
                        HZZApplication.setRecruiter(entity);
                        toast("登录成功！");
                        EventBus.getDefault().post("LoginSuccess");
                        getActivity(RecruiterMainActivity.class).startActivity();
                        finish();
                    } else {
                        alert(message);
                    }
                }
            });
        }

    }
}
