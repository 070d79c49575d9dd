package com.bravivio.base.link.listener;

public interface OnBravivioPayListener {

    /**
     * @param appPayType   BravivioPayUtils.PAY_TYPE_ALI / PAY_TYPE_WX
     * @param isPaySuccess 是否支付成功
     */
    void onPayResult(int appPayType, boolean isPaySuccess);
}
