/*
 * Forwards player events to the shared JoeDevMedia instance. State changes, errors and
 * playing/paused changes are handed straight on. Stream metadata is passed on only while the
 * source is a live stream, and track changes are only logged.
 */
package elralor.joedevmedia.repacked;

import android.util.Log;

import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import elralor.joedevmedia.JoeDevMedia;

public final class PlayerListener implements Player.Listener {
    private JoeDevMedia media;

    public PlayerListener(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        this.media.handlePlaybackStateChange(playbackState);
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        this.media.handleExoPlayerError(error);
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        // Timed metadata from non-live sources is dropped here.
        if (this.media.isLiveStream()) {
            this.media.processExoPlayerMetadata(metadata);
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        // Called on every change of isPlaying, so both pauses and resumes reach updatePlayerState.
        this.media.updatePlayerState(isPlaying);
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // Track changes are only logged, and getGroups() is never null.
        Log.d("JoeDevMedia", "Tracks changed: " + tracks.getGroups().size() + " track groups");
    }
}
