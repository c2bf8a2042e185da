/*
 * Per-activity entry for UnitManager, holding the unit order and the current position.
 */
package com.allalix.moves.ui.campaigns;

class UnitState {
	String[] units;
	int index;
}
