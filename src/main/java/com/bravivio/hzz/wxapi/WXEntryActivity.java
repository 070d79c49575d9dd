/*
 * Receives WeChat's callback intent through the API stored in LConfig and closes once the intent
 * is handled. Authorisation answers go to BravivioLoginUtils. Requests and all other answers only
 * close the screen.
 */
package com.bravivio.hzz.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.bravivio.base.link.BravivioLoginUtils;
import com.bravivio.base.link.LConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信授权/分享的回调页，收到结果后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleIntent returns false the SDK calls no handler, so the screen closes here
        // instead of staying open and empty.
        if (!LConfig.mWxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            BravivioLoginUtils.onWxAuthorBack((SendAuth.Resp) baseResp);
        }
        finish();
    }
}
