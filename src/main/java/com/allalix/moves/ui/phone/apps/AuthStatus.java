package com.allalix.moves.ui.phone.apps;

/**
 * Outcome of an app authorization, as delivered by BaseAppsActivity.
 */
enum AuthStatus {
	SUCCESS, CANCEL, ERROR
}
