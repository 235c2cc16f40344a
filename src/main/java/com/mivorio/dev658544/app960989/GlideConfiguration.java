package com.mivorio.dev658544.app960989;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * ARGB_8888 keeps full alpha at 4 bytes per pixel, twice RGB_565's memory.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 when decoding images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
