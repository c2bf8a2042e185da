/*
 * Holds the one ImageLoader2 returned by getInstance, built on first class load.
 */
package com.allalix.moves.util;

class InstanceHolder {
	
	static final ImageLoader2 instance = new ImageLoader2();
	
}
