/*
 * Rewrites a background image file name for a screen density by replacing its trailing digits and
 * ".png", plus any "bg_" just before them, with a density-specific size.
 */
package com.allalix.moves.util;

import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackgroundSizeMapper {
	
	private static final Pattern BACKGROUND_PATTERN = Pattern.compile("(bg_)?[0-9]+\\.png$");

	public static String replaceBackgroundSize(String fileName, int densityDpi) {

        String newIconSize = "88.png";
		switch ( densityDpi ) {
			case DisplayMetrics.DENSITY_LOW:
				newIconSize = "32.png";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				newIconSize = "44.png";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				newIconSize = "64.png";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
			case DisplayMetrics.DENSITY_XXXHIGH:
			default:
				newIconSize = "88.png";
		}
		
		// The optional "bg_" group is part of the match, so "walk_bg_64.png" at extra-high density
		// becomes "walk_88.png"; unlisted densities also get "88.png".
		Matcher matcher = BACKGROUND_PATTERN.matcher(fileName);
		String replaced = matcher.replaceAll(newIconSize);;

		return replaced;
	}

}
