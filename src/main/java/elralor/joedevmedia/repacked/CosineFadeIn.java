/*
 * Raises the player's volume from silence to full along an eased curve, rerunning itself on
 * fadeHandler about every 16 ms until the fade completes or isFadingIn is cleared.
 */
package elralor.joedevmedia.repacked;

import elralor.joedevmedia.JoeDevMedia;

public final class CosineFadeIn implements Runnable {
    private JoeDevMedia media;
    private long startTime;

    public CosineFadeIn(JoeDevMedia media, long startTime) {
        this.media = media;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        if (this.media.isFadingIn && this.media.exoPlayer != null) {
            float progress = Math.min((float) (System.currentTimeMillis() - this.startTime) / this.media.fadeDuration, 1.0f);
            // Volume is 1 − cos(π·p/2): at half of fadeDuration, p = 0.5 gives about 1 − 0.707 =
            // 0.29.
            float cosValue = (float) (1.0d - Math.cos((Math.PI * progress) / 2.0d));
            this.media.exoPlayer.setVolume(cosValue);
            if (progress < 1.0f) {
                this.media.fadeHandler.postDelayed(this, 16L);
                return;
            }
            this.media.isFadingIn = false;
            this.media.exoPlayer.setVolume(1.0f);
        }
    }
}
