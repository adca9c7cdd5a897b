package com.alneRia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images at 4 bytes per pixel with full alpha rather than a smaller format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
