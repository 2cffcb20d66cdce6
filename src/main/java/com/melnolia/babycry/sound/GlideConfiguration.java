package com.melnolia.babycry.sound;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that sets the bitmap decode format to ARGB_8888.
 */

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Its only effect is the decode-format preference set on the builder passed in.
     */
    @Override public final void a(GlideBuilder builder) {
	    builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
