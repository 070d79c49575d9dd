/*
 * Callback pair through which FileUtils.compressVideo reports the output path or an error message.
 */
package com.bravivio.android.base.listener;

/**
 * 视频压缩结果，在主线程回调
 */
public interface OnBravivioCompressListener {
    void onSuccess(String compressedFilePath);

    void onFail(String message);
}
