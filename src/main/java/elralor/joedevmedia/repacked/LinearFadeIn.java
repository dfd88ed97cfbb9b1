/*
 * Fades the player's volume in over SEEK_FADE_DURATION, rescheduling itself on fadeHandler every
 * 16 ms until progress reaches 1, then clearing isFadingIn and pinning the volume at 1.
 */
package elralor.joedevmedia.repacked;

import elralor.joedevmedia.JoeDevMedia;

public final class LinearFadeIn implements Runnable {
    private JoeDevMedia media;
    private long startTime;

    public LinearFadeIn(JoeDevMedia media, long startTime) {
        this.media = media;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        if (this.media.isFadingIn && this.media.exoPlayer != null) {
            float progress = Math.min(((float) (System.currentTimeMillis() - this.startTime)) / JoeDevMedia.SEEK_FADE_DURATION, 1.0f);
            // Volume is the square of progress, so at half the duration it is 0.25.
            this.media.exoPlayer.setVolume(progress * progress);
            if (progress < 1.0f) {
                this.media.fadeHandler.postDelayed(this, 16L);
            } else {
                this.media.isFadingIn = false;
                this.media.exoPlayer.setVolume(1.0f);
            }
        }
    }
}
