/*
 * Lets a user enter an invite code and bind it through ServerRequest.bindCode, or skip the step.
 * Either a successful bind or a skip opens UserMainActivity and closes this screen. The confirm
 * button stays disabled until at least six characters are typed.
 */
package com.bravivio.hzz.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivio.android.base.activity.BravivioBaseSlidingActivity;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.utils.EditUtils;
import com.bravivio.hzz.R;
import com.bravivio.hzz.server.ServerRequest;

/**
 * 录入邀请码
 */
public class BindInviteCodeActivity extends BravivioBaseSlidingActivity {

    private TextView tvOK;
    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_code);

        tvOK = findViewById(R.id.tvOK);
        etCode = findViewById(R.id.etCode);
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current length, so pasting or deleting also updates the
                // button; 5 characters disables it and 6 enables it.
                tvOK.setEnabled(etCode.length() >= 6);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Click handler for both buttons; tvNext skips binding entirely.
     */
    public void onClickByBind(View v) {
        switch (v.getId()) {
            case R.id.tvOK:
                bindCode();
                break;
            case R.id.tvNext:
                getActivity(UserMainActivity.class).startActivity();
                finish();
                break;
        }
    }

    private void bindCode() {
        // When the field is empty, checkNull shows the prompt and returns null, so nothing is
        // sent.
        Object code = EditUtils.checkNull(findViewById(R.id.etCode), "请输入邀请码！", this);
        if (code == null) return;
        showProgress("正在绑定中，请稍后……");
        ServerRequest.bindCode(code.toString(), new SimpleHttpCallBack() {
            @Override
            public void onCallBack(boolean success, String msg, Object data) {
                // The progress dialog is hidden before branching, so it closes on success and
                // failure alike; a failure shows the server message and keeps the screen open.
                super.onCallBack(success, msg, data);
                hideProgress();
                if (success) {
                    toast("绑定成功！");
                    getActivity(UserMainActivity.class).startActivity();
                    finish();
                } else {
                    alert(msg);
                }
            }
        });
    }
}
