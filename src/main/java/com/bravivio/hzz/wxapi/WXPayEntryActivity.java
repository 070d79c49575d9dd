/*
 * Reuses the parent's intent handling but reports only pay answers: success when errCode is
 * ERR_OK, failure for any other code. It closes in every case, and authorisation answers that
 * arrive here are not forwarded.
 */
package com.bravivio.hzz.wxapi;

import com.bravivio.base.link.BravivioPayUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * 微信支付的回调页，errCode为0即支付成功
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof PayResp) {
            BravivioPayUtils.onWxPayBack(baseResp.errCode == BaseResp.ErrCode.ERR_OK);
        }
        finish();
    }
}
