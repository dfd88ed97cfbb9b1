/*
 * Re-reads stream metadata for currentStreamUrl every METADATA_POLL_INTERVAL while polling is
 * active and the player is playing. Once any of these conditions fails, it stops reposting and the
 * poll chain ends.
 */
package elralor.joedevmedia.repacked;

import elralor.joedevmedia.JoeDevMedia;

public final class MetadataPoller implements Runnable {
    private JoeDevMedia media;

    public MetadataPoller(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void run() {
        if (this.media.isMetadataPollingActive && this.media.exoPlayer != null && this.media.exoPlayer.isPlaying()) {
            this.media.fetchIcecastMetadata(this.media.currentStreamUrl);
            this.media.metadataPollHandler.postDelayed(this, JoeDevMedia.METADATA_POLL_INTERVAL);
        }
    }
}
