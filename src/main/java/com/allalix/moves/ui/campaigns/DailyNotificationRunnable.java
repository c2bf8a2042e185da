/*
 * Carries the new daily notification setting to be applied later through the handler: true
 * schedules the notification on the owner's scheduler, and false removes its schedules.
 */
package com.allalix.moves.ui.campaigns;

class DailyNotificationRunnable implements Runnable {
    final BasePreferences owner;
    final boolean enabled;

    DailyNotificationRunnable(BasePreferences owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if(this.enabled) {
            this.owner.app.scheduleDailyNotification();
        }
        else {
            this.owner.app.unscheduleDailyNotifications();
        }
    }
}
