// Stand-in for the QQ SDK's UiError (open_sdk, not served here): the app reads nothing from it.
package com.tencent.tauth;

public class UiError {
}
