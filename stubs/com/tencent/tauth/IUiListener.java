// Stand-in for the QQ SDK's IUiListener (open_sdk, not served here): the answer of a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
