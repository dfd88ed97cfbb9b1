/*
 * Reports the sleep timer's remaining whole seconds once a second while the timer is active, and
 * stops rescheduling once the end time has passed.
 */
package elralor.joedevmedia.repacked;

import elralor.joedevmedia.JoeDevMedia;

public final class SleepTimerTicker implements Runnable {
    private JoeDevMedia media;

    public SleepTimerTicker(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void run() {
        if (this.media.isSleepTimerActive) {
            long timeLeft = this.media.sleepTimerEndTime - System.currentTimeMillis();
            if (timeLeft > 0) {
                // The count is truncated: 2500 ms left reports 2, and 999 ms reports 0.
                this.media.SleepTimerTick((int) (timeLeft / 1000));
                this.media.sleepTimerHandler.postDelayed(this, 1000L);
            }
        }
    }
}
