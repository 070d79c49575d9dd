// Stand-in for the QQ SDK's QQToken (open_sdk, not served here): the session handed to UserInfo, which
// cannot use it here.
package com.tencent.connect.auth;

public class QQToken {
}
