package elralor.joedevmedia.repacked;

import android.util.Log;

import elralor.joedevmedia.JoeDevMedia;

/**
 * This forwards each player event to the matching handler on JoeDevMedia.
 */
public final class PlayerListener implements PlayerEventListener {
    private JoeDevMedia media;

    public PlayerListener(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        this.media.handlePlaybackStateChange(playbackState);
    }

    @Override
    public final void onPlayerError(PlayerError error) {
        this.media.handleExoPlayerError(error);
    }

    @Override
    public final void onMediaMetadataChanged(PlayerMetadata mediaMetadata) {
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
    public final void onTracksChanged(TrackInfo trackGroups) {
        // Track changes are only logged, and trackGroups.groups must be non-null.
        Log.d("JoeDevMedia", "Tracks changed: " + trackGroups.groups.size() + " track groups");
    }
}
