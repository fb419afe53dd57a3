/*
 * Glide module that makes image decoding prefer 32-bit ARGB_8888 bitmaps; registerComponents is
 * empty, so no extra loaders or decoders are added.
 */
package com.ixlerel.dev2092.app87824;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Enable high-quality mode
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
