/*
 * Lets subclasses override whichever callback level they need; each default drops extra arguments
 * and passes on to the next.
 */
package com.bravivio.android.base.entity;

/**
 * 网络请求回调，在主线程依次调用 onCallBack(4) -> onCallBack(3) -> onCallBackEntity。
 * data 已按子类声明的泛型 T 解析。子类内部会使用外部类的方法与变量，这里不能再有其它成员。
 */
public class SimpleHttpCallBack<T> {

    public void onCallBack(boolean success, String message, Object data, Object flag) {
        onCallBack(success, message, data);
    }

    @SuppressWarnings("unchecked")
    public void onCallBack(boolean success, String message, Object data) {
        // Erasure makes this cast check nothing; a mismatched T fails later, where the subclass
        // uses the entity.
        onCallBackEntity(success, message, (T) data);
    }

    public void onCallBackEntity(boolean success, String message, T entity) {
    }
}
