package elralor.joedevmedia.repacked;

import android.util.Log;

import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import elralor.joedevmedia.JoeDevMedia;

/**
 * This forwards each player event to the matching handler on JoeDevMedia.
 */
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
    public final void onMetadata(Metadata mediaMetadata) {
        // Metadata changes are ignored unless the media is a live stream.
        if (this.media.isLiveStream()) {
            this.media.processExoPlayerMetadata(mediaMetadata);
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        this.media.updatePlayerState(isPlaying);
    }

    @Override
    public final void onTracksChanged(Tracks trackGroups) {
        // Track changes are only logged, and getGroups() is never null.
        Log.d("JoeDevMedia", "Tracks changed: " + trackGroups.getGroups().size() + " track groups");
    }
}
