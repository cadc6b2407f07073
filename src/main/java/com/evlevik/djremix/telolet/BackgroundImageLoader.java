/*
 * Puts a drawable resource on an ImageView through one static call; the private constructor keeps
 * the class from being instantiated.
 */
package com.evlevik.djremix.telolet;

import android.content.res.Resources;
import android.widget.ImageView;

/** Sets a screen's background picture. */
public final class BackgroundImageLoader {
	private BackgroundImageLoader() {
	}

	public static void load(ImageView imageView, Resources resources, int drawableRes) {
		imageView.setImageDrawable(resources.getDrawable(drawableRes));
	}
}
