package com.evlevik.djremix.telolet;

import android.graphics.Color;

/** Parses "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException on anything else. */
public final class ColorParser {
	private ColorParser() {
	}

	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
