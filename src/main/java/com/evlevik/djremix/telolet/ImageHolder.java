package com.evlevik.djremix.telolet;

import android.graphics.drawable.Drawable;

/** What an ImageLoader loads (source) and where the drawable goes (target). */
final class ImageHolder {
	interface Target {
		void setDrawable(Drawable drawable);
	}

	Target target;
	Object source;
}
