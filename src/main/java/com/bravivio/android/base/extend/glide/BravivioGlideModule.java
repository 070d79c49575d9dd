package com.bravivio.android.base.extend.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide 据此生成 GlideApp
 */
@GlideModule
public final class BravivioGlideModule extends AppGlideModule {
}
