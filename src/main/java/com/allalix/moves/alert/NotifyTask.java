package com.allalix.moves.alert;

class NotifyTask implements Runnable {
	
	final AlertManager admin;
	
	NotifyTask(AlertManager admin) {
		this.admin = admin;
	}
	
	@Override
	public void run() { // called from handler: UI thread
		// The listener is read when the task runs, not when it was posted, so a listener set in
		// between still receives it.
		if (admin.listener != null) {
			admin.listener.onAlertsReceived();
			// Cleared only after the listener was called; otherwise the next setListener with
			// notifyIfPending replays it.
			admin.pending = false;
		} else { // no listener yet, so cache this until there is a listener
			admin.pending = true;
		}
	}
}
