package com.evlevik.djremix.telolet;

import android.graphics.drawable.Drawable;

/**
 * Loads a holder's drawable from its provider (LoadDrawableRunnable) and sets it on the holder's
 * target (ImageSetRunnable).
 */
final class ImageLoader {
	interface Provider {
		Drawable loadDrawable(Object source);
	}

	Provider provider;
}
