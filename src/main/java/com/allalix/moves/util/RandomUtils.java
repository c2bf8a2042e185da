package com.allalix.moves.util;

import java.util.Random;

/**
 * Random values for test data.
 */
public class RandomUtils {

	public static Random random = new Random();

	/**
	 * Returns a value in [min, max).
	 */
	public static double randomInRange(double min, double max) {
		return min + (max - min) * random.nextDouble();
	}

}
