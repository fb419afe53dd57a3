package com.ixlerel.dev2092.app87824;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration applied when Glide builds its instance.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // Enable high-quality mode
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
