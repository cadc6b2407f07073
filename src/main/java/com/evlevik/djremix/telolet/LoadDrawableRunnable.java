/*
 * Loads a drawable from the holder's source through the loader's provider and sets it on the
 * holder's target.
 */
package com.evlevik.djremix.telolet;

import android.graphics.drawable.Drawable;

final class LoadDrawableRunnable
    implements Runnable
{
    final ImageLoader loader;

    final ImageHolder holder;

    LoadDrawableRunnable(ImageLoader imageLoader, ImageHolder imageHolder)
    {
        loader = imageLoader;
        holder = imageHolder;
    }

    public final void run()
    {
        // Checked first, so no load happens for a cleared target; a null drawable leaves the
        // target unchanged.
        if (holder.target != null)
        {
            Drawable drawable = loader.provider.loadDrawable(holder.source);
            if (drawable != null)
            {
                holder.target.setDrawable(drawable);
            }
        }
    }
}
