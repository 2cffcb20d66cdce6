/*
 * A Glide module that makes Glide prefer ARGB_8888 when decoding bitmaps, keeping full colour and
 * alpha at four bytes per pixel.
 */
package com.melnolia.babycry.sound;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that sets the bitmap decode format to ARGB_8888.
 */

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
	    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
