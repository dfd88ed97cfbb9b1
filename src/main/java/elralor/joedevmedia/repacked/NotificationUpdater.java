/*
 * Refreshes the media session state and then the notification on notificationUpdateHandler. This
 * happens every 3000 ms for live streams and every NOTIFICATION_UPDATE_INTERVAL otherwise. Updates
 * stop when shouldUpdateNotification says no or when a refresh throws.
 */
package elralor.joedevmedia.repacked;

import elralor.joedevmedia.JoeDevMedia;

public final class NotificationUpdater implements Runnable {
    private JoeDevMedia media;

    public NotificationUpdater(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void run() {
        if (!this.media.shouldUpdateNotification()) {
            this.media.stopNotificationUpdates();
            return;
        }

        try {
            long currentTime = System.currentTimeMillis();
            long interval = this.media.isLiveStream() ? 3000L : JoeDevMedia.NOTIFICATION_UPDATE_INTERVAL;

            // Throttles against the shared last-update time: with a 3000 ms interval and an update
            // 2000 ms ago, this tick skips the refresh but still reposts.
            if (currentTime - this.media.lastNotificationUpdateTime >= interval) {
                this.media.updateMediaSessionState();
                this.media.showNotification();
                this.media.lastNotificationUpdateTime = currentTime;
            }
            if (this.media.isNotificationUpdatesRunning) {
                this.media.notificationUpdateHandler.postDelayed(this, interval);
            }
        } catch (Exception e) {
            this.media.stopNotificationUpdates();
        }
    }
}
