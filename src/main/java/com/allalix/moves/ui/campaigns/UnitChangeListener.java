/*
 * Callback that UnitManager invokes with the activity code and its new summary unit.
 */
package com.allalix.moves.ui.campaigns;

public interface UnitChangeListener {
	
	public void onActivityUnitChange(String activity, String unit);

}
