// Stand-in for the QQ SDK's UserInfo (open_sdk, not served here). The QQ user-info service cannot be
// reached here, so getUserInfo answers onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        Tencent.noQQ(listener);
    }
}
