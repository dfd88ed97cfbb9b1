// Stand-in for media3's RtspMediaSource, which no registry here serves (media3-exoplayer-rtsp).
// DefaultMediaSourceFactory looks its Factory up by name for rtsp:// items; without an RTSP
// client this factory refuses them, so such an item ends in the component's PlayerError.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class RtspMediaSource {
    private RtspMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_RTSP};
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            // Always throws, where media3's factory returns a source that streams the item over
            // RTSP.
            throw new IllegalStateException("RTSP is not available: " + mediaItem.localConfiguration.uri);
        }
    }
}
