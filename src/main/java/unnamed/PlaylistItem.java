/*
 * Holds one playlist entry (a Uri, a normalized MIME type, a list of stream keys, an ImmutableList
 * of subtitle configurations, an image duration in ms) with equality and hashing over those
 * fields. The static block registers keys 0 to 7 with Util once, when the class loads.
 */
package unnamed;

import android.net.Uri;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

public final class PlaylistItem {
    public final List streamKeys;
    public final String mimeType;
    public final long imageDurationMs;
    public final ImmutableList subtitleConfigurations;
    public final Uri uri;

    static {
        Util.intToStringMaxRadix(0);
        Util.intToStringMaxRadix(1);
        Util.intToStringMaxRadix(2);
        Util.intToStringMaxRadix(3);
        Util.intToStringMaxRadix(4);
        Util.intToStringMaxRadix(5);
        Util.intToStringMaxRadix(6);
        Util.intToStringMaxRadix(7);
    }

    public PlaylistItem(Uri uri, String mimeType, MediaItem.DrmConfiguration drmConfiguration, List streamKeys, ImmutableList subtitleConfigurations, long imageDurationMs) {
        this.uri = uri;
        this.mimeType = MimeTypes.normalizeMimeType(mimeType);
        this.streamKeys = streamKeys;
        this.subtitleConfigurations = subtitleConfigurations;
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int i = 0; i < subtitleConfigurations.size(); i++) {
            MediaItem.SubtitleConfiguration subtitleConfiguration = (MediaItem.SubtitleConfiguration) subtitleConfigurations.get(i);
            // getClass() throws NullPointerException for a null entry in subtitleConfigurations, so
            // null entries make construction fail.
            subtitleConfiguration.getClass();
            builder.add(subtitleConfiguration.buildUpon().build());
        }
        builder.build();
        this.imageDurationMs = imageDurationMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaylistItem)) {
            return false;
        }
        PlaylistItem playlistItem = (PlaylistItem) obj;
        // A null mimeType matches only another null mimeType, and imageDurationMs is compared
        // through boxing.
        return this.uri.equals(playlistItem.uri) && Objects.equals(this.mimeType, playlistItem.mimeType) && this.streamKeys.equals(playlistItem.streamKeys) && this.subtitleConfigurations.equals(playlistItem.subtitleConfigurations) && Long.valueOf(this.imageDurationMs).equals(playlistItem.imageDurationMs);
    }

    public final int hashCode() {
        int hashCode = this.uri.hashCode() * 31;
        String mimeType = this.mimeType;
        // 29791 == 31 * 31 * 31
        int mimeTypeHash = (hashCode + (mimeType == null ? 0 : mimeType.hashCode())) * 29791;
        // Mixes the fields base 31: with hashes u, s, i and r, the result is
        // (((u*31+s)*29791+i)*961+r)*961+imageDurationMs, with the last step done in long and
        // truncated to int.
        int streamKeysHash = (this.streamKeys.hashCode() + mimeTypeHash) * 961;
        return (int) ((this.subtitleConfigurations.hashCode() + streamKeysHash) * 31 * 31L + this.imageDurationMs);
    }
}
