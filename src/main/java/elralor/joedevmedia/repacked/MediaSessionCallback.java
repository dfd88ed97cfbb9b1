/*
 * Maps media session transport controls onto JoeDevMedia. Each callback first performs the
 * matching player action, then reports a fixed label such as "PLAY" or "SEEK" through
 * HeadsetButtonPressed. Fast forward and rewind always pass the fixed amount 10000, and a seek
 * request's long position is narrowed to int before SeekTo.
 */
package elralor.joedevmedia.repacked;

import android.media.session.MediaSession;

import elralor.joedevmedia.JoeDevMedia;

public final class MediaSessionCallback extends MediaSession.Callback {
    private JoeDevMedia media;

    public MediaSessionCallback(JoeDevMedia media) {
        this.media = media;
    }

    public final void onPlay() {
        this.media.Resume();
        this.media.HeadsetButtonPressed("PLAY");
    }

    public final void onPause() {
        this.media.Pause();
        this.media.HeadsetButtonPressed("PAUSE");
    }

    public final void onSkipToNext() {
        this.media.Next();
        this.media.HeadsetButtonPressed("NEXT");
    }

    public final void onSkipToPrevious() {
        this.media.Previous();
        this.media.HeadsetButtonPressed("PREVIOUS");
    }

    public final void onStop() {
        this.media.Stop();
        this.media.HeadsetButtonPressed("STOP");
    }

    public final void onSeekTo(long position) {
        this.media.SeekTo((int) position);
        this.media.HeadsetButtonPressed("SEEK");
    }

    public final void onFastForward() {
        this.media.FastForward(10000);
        this.media.HeadsetButtonPressed("FAST_FORWARD");
    }

    public final void onRewind() {
        this.media.Rewind(10000);
        this.media.HeadsetButtonPressed("REWIND");
    }
}
