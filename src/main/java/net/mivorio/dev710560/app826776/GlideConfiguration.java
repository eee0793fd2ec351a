/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding, giving images an alpha channel
 * and full colour at four bytes per pixel, and registers no components.
 */
package net.mivorio.dev710560.app826776;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
