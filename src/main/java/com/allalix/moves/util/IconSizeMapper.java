/*
 * Rewrites an icon file name for a screen density by replacing its trailing digits and ".png" with
 * a per-density size; other names pass unchanged.
 */
package com.allalix.moves.util;

import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IconSizeMapper {
	
	private static final Pattern SIZE_PATTERN = Pattern.compile("[0-9]+\\.png$");
	
	public static String replaceIconSize(String fileName, int densityDpi) {

        String newIconSize = "72.png";
		switch ( densityDpi ) {
			// Low and high share 36, medium and extra-high share 48, others get 72, so
			// "walk_48.png" at high density becomes "walk_36.png".
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_HIGH:
				newIconSize = "36.png";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_XHIGH:
				newIconSize = "48.png";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
			case DisplayMetrics.DENSITY_XXXHIGH:
				newIconSize = "72.png";
				break;
			default:
				newIconSize = "72.png";
		}
		
		Matcher matcher = SIZE_PATTERN.matcher(fileName);
		String replaced = matcher.replaceAll(newIconSize);
		
		return replaced;
	}

}
