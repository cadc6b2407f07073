/*
 * Applies an already loaded drawable to the holder's target; the target is read when run executes,
 * so a target cleared after posting is skipped.
 */
package com.evlevik.djremix.telolet;

import android.graphics.drawable.Drawable;

final class ImageSetRunnable
    implements Runnable
{
    final ImageLoader loader;

    final ImageHolder holder;

    final Drawable drawable;

    ImageSetRunnable(ImageLoader imageLoader, ImageHolder imageHolder, Drawable drawable1)
    {
        loader = imageLoader;
        holder = imageHolder;
        drawable = drawable1;
    }

    public final void run()
    {
        if (holder.target != null)
        {
            holder.target.setDrawable(drawable);
        }
    }
}
