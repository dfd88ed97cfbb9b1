/*
 * Polls playback every 100 ms while looping is on and jumps back to loopStart once the position
 * reaches loopEnd. The chain stops when looping is off or the player is null, so the position can
 * run up to about 100 ms past loopEnd before the seek.
 */
package elralor.joedevmedia.repacked;

import elralor.joedevmedia.JoeDevMedia;

public final class LoopChecker implements Runnable {
    private JoeDevMedia media;

    public LoopChecker(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void run() {
        if (this.media.exoPlayer != null && this.media.isLooping) {
            int currentPosition = (int) this.media.exoPlayer.getCurrentPosition();
            if (currentPosition >= this.media.loopEnd) {
                this.media.exoPlayer.seekTo(this.media.loopStart);
            }
            this.media.loopHandler.postDelayed(this, 100L);
        }
    }
}
