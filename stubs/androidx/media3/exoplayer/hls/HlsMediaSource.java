/*
 * HlsMediaSource: a small stand-in for the one class of media3's HLS module (media3-exoplayer-hls,
 * not served by the package registry) that DefaultMediaSourceFactory looks up by name for .m3u8
 * URIs. Its Factory plays an HLS media playlist: it reads the playlist through the player's own
 * data source, then hands the bytes of its segments, in order, to a progressive source, the way
 * the player plays a progressive stream. Variants, encryption, subtitles and playlist reloads are
 * not handled.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UriUtil;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(final DataSource.Factory dataSourceFactory) {
            this.progressive = new ProgressiveMediaSource.Factory(() -> new Segments(dataSourceFactory.createDataSource()));
        }

        @Override
        public Factory setDrmSessionManagerProvider(final DrmSessionManagerProvider provider) {
            this.progressive.setDrmSessionManagerProvider(provider);
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(final LoadErrorHandlingPolicy policy) {
            this.progressive.setLoadErrorHandlingPolicy(policy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_HLS};
        }

        @Override
        public MediaSource createMediaSource(final MediaItem mediaItem) {
            return this.progressive.createMediaSource(mediaItem);
        }
    }

    /** Reads a media playlist, then its segments one after another as one stream. */
    private static final class Segments implements DataSource {
        private final DataSource upstream;
        private final List<Uri> segments = new ArrayList<>();
        private int next;
        private boolean segmentOpen;

        Segments(final DataSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public void addTransferListener(final TransferListener transferListener) {
            this.upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(final DataSpec dataSpec) throws IOException {
            this.upstream.open(new DataSpec(dataSpec.uri));
            final String playlist;
            try {
                playlist = new String(DataSourceUtil.readToEnd(this.upstream), StandardCharsets.UTF_8);
            } finally {
                this.upstream.close();
            }
            this.segments.clear();
            this.next = 0;
            for (final String line : playlist.split("\r?\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    this.segments.add(UriUtil.resolveToUri(dataSpec.uri.toString(), line.trim()));
                }
            }
            // A seek reopens at a byte position of the joined stream: the bytes before it are skipped.
            final byte[] skipped = new byte[8192];
            for (long left = dataSpec.position; left > 0; ) {
                final int read = read(skipped, 0, (int) Math.min(left, skipped.length));
                if (read == C.RESULT_END_OF_INPUT) {
                    break;
                }
                left -= read;
            }
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            while (true) {
                if (!this.segmentOpen) {
                    if (this.next >= this.segments.size()) {
                        return C.RESULT_END_OF_INPUT;
                    }
                    this.upstream.open(new DataSpec(this.segments.get(this.next++)));
                    this.segmentOpen = true;
                }
                final int read = this.upstream.read(buffer, offset, length);
                if (read != C.RESULT_END_OF_INPUT) {
                    return read;
                }
                close();
            }
        }

        @Override
        public Uri getUri() {
            return this.upstream.getUri();
        }

        @Override
        public void close() throws IOException {
            this.segmentOpen = false;
            this.upstream.close();
        }
    }
}
