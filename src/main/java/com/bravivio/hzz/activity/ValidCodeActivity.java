/*
 * Logs in by SMS code, either as a job seeker or as a recruiter. onCreate reads the phone, ids and
 * login type from the intent, and initView sends a code at once. Each edit of the single code
 * field is mirrored into four tagged digit boxes and turns the login button on once four
 * characters are present. A successful send starts a per-second countdown on the resend button.
 * login picks its endpoint by loginType, stores the returned account and opens the matching main
 * screen.
 */
package com.bravivio.hzz.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.android.base.utils.SelfStrUtils;
import com.bravivio.hzz.HZZApplication;
import com.bravivio.hzz.R;
import com.bravivio.hzz.entity.RecruiterEntity;
import com.bravivio.hzz.entity.UserEntity;
import com.bravivio.hzz.server.ServerRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ValidCodeActivity extends BravivioBaseSlidingActivity {
    public static final String EXTRA_PHONE = "send_phone";
    public static final String EXTRA_LOGIN_TYPE = "login_type";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_RECRUITER_ID = "recruiter_id";

    private String phone;
    private int loginType;
    private TextView tvGetCode;
    private TextView tvLogin;
    private EditText etCode;
    /**
     * Seconds left before a resend is allowed. The timer decrements it on the main thread and
     * resets it to 60 at zero, so each countdown starts from 60.
     */
    private int  secondCount = 60;
    private Timer timer;
    /**
     * Stays -1 when the intent has no id, and is sent as -1 in the login request.
     */
    private int userId = -1;
    private int recruiterId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valid_code);

        // Without extras, phone stays null, so sendCode returns at once and no code is requested.
        if (getIntent().getExtras() != null) {
            phone = getIntent().getStringExtra(EXTRA_PHONE);
            userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);
            recruiterId = getIntent().getIntExtra(EXTRA_RECRUITER_ID, -1);
            // Defaults to 1, the job-seeker login; any other value takes the recruiter branch in
            // login.
            loginType = getIntent().getIntExtra(EXTRA_LOGIN_TYPE, 1);
        }

        initView();
    }

    private void initView() {
        tvGetCode = findViewById(R.id.tvGetCode);
        tvLogin = findViewById(R.id.tvLogin);
        etCode = findViewById(R.id.etCode);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showCodeText();
                checkLogin();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sendCode();
    }

    /**
     * Dispatches clicks by view id: resend the code or submit the login.
     */
    public void onClickByValid(View view) {
        switch (view.getId()) {
            case R.id.tvGetCode:
                sendCode();
                break;
            case R.id.tvLogin:
                login();
                break;
        }
    }

    public void login() {
        // A null result means the field gave no code, so nothing is sent and no progress is shown.
        final Object code = EditUtils.checkNull(etCode, "请输入短信验证码！", this);
        if (code == null) {
            return;
        }
        showProgress("正在登录中，请稍后……");
        Map<String, Object> req = new HashMap<>();
        // Both branches send the phone, the code and the matching id. They differ only in field
        // names, endpoint, where the account is stored and which main screen opens.
        if (loginType == 1) {
            req.put("userPhone" , phone);
            req.put("code" , code.toString());
            req.put("userId" , userId);
            ServerRequest.login(req, new SimpleHttpCallBack<UserEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String msg, UserEntity obj) {
                    super.onCallBackEntity(success, msg, obj);
                    // The progress dialog is hidden before either outcome is handled, so a failed
                    // login leaves the screen usable for another try.
                    hideProgress();
                    if (success) {
                        HZZApplication.setUser(obj);
                        toast("登录成功！");
                        getActivity(UserMainActivity.class).startActivity();
                        finish();
                    }else{
                        alert(msg);
                    }
                }
            });
        } else {
            req.put("recruiterPhone" , phone);
            req.put("code" , code.toString());
            req.put("recruiterId" , recruiterId);
            ServerRequest.recruiterLogin(req, new SimpleHttpCallBack<RecruiterEntity>() {
                @Override
                public void onCallBackEntity(boolean success, String msg, RecruiterEntity obj) {
                    super.onCallBackEntity(success, msg, obj);
                    hideProgress();
                    if (success) {
                        HZZApplication.setRecruiter(obj);
                        toast("登录成功！");
                        getActivity(RecruiterMainActivity.class).startActivity();
                        finish();
                    }else{
                        alert(msg);
                    }
                }
            });
        }

    }


    private void showCodeText() {
        // The four boxes are found by the tags "code1" to "code4".
        LinearLayout llCodeContainer = findViewById(R.id.llCodeContainer);

        for (int i = 0; i < 4; i++) {
            int codeIndex = i + 1;
            TextView tvCode = llCodeContainer.findViewWithTag("code" + codeIndex);
            String code = etCode.getText().toString();
            // Box i shows character i of the field or is cleared. For example, "27" fills code1
            // with "2" and code2 with "7" and clears code3 and code4. Characters past the fourth
            // are not shown.
            if (i < code.length()) {
                tvCode.setText(code.substring(i, codeIndex));
            } else {
                tvCode.setText(null);
            }
        }
    }


    public void sendCode() {
        if (phone==null) {
            return;
        }

        // The button stays disabled while the request runs. Failure re-enables it as a resend
        // button, and success hands it to the countdown.
        tvGetCode.setText("发送验证码中");
        tvGetCode.setEnabled(false);
        ServerRequest.sendCode(phone, new SimpleHttpCallBack<Object>() {
            @Override
            public void onCallBack(boolean success, String msg, Object obj) {
                super.onCallBack(success, msg, obj);
                if (success) {
                    toast(msg);
                    startTimer();
                } else {
                    tvGetCode.setText("重新发送");
                    tvGetCode.setEnabled(true);
                    alert(msg);
                }
            }
        });
    }

    private  void checkLogin(){
        // Login is enabled only when at least four characters have been entered.
        tvLogin.setEnabled(etCode.length()>=4);
    }

    /**
     * Ticks every 1000 ms starting at once. Each tick is posted to the handler so the view is
     * updated on the main thread. From 60 it shows 60 values, then resets on the 61st tick, about
     * 60 s later, and cancels the timer. Leaving the screen cancels it too.
     */
    public void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (secondCount == 0) {
                            tvGetCode.setText("重新发送");
                            tvGetCode.setEnabled(true);
                            secondCount = 60;
                            timer.cancel();
                        } else {
                            tvGetCode.setText(String.format("重新发送（%s秒）",
                                    SelfStrUtils.formatNumber(secondCount, 2)));
                            tvGetCode.setEnabled(false);
                            secondCount--;
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
}
