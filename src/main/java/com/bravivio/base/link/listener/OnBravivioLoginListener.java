/*
 * Callback pair for login: success delivers a result of type T, failure a message.
 */
package com.bravivio.base.link.listener;

public interface OnBravivioLoginListener<T> {

    void onLoginSuccess(T result);

    void onLoginFail(String message);
}
