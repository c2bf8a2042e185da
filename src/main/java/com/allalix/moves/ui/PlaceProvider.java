package com.allalix.moves.ui;

import com.allalix.moves.place.PlaceResolver;

/**
 * Exposes an underlying PlaceResolver to callers.
 */
public interface PlaceProvider {

	/**
	 * Returns the PlaceResolver this provider exposes.
	 */
	PlaceResolver getPlace();
	
}
