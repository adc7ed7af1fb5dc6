/*
 * Holds one playlist entry (a Uri, a normalized label, an item list, an ImmutableList of sources, a
 * position) with equality and hashing over those fields. The static block registers keys 0 to 7
 * with Util once, when the class loads.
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
    public final List items;
    public final String label;
    public final long position;
    public final ImmutableList sources;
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

    public PlaylistItem(Uri uri, String str, MediaItem.DrmConfiguration catalogStore, List list, ImmutableList immutableList, long j) {
        this.uri = uri;
        this.label = MimeTypes.normalizeMimeType(str);
        this.items = list;
        this.sources = immutableList;
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int i = 0; i < immutableList.size(); i++) {
            MediaItem.SubtitleConfiguration localSource = (MediaItem.SubtitleConfiguration) immutableList.get(i);
            // getClass() throws NullPointerException for a null entry in sources, so null entries
            // make construction fail.
            localSource.getClass();
            builder.add((Object) localSource.buildUpon().build());
        }
        builder.build();
        this.position = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaylistItem)) {
            return false;
        }
        PlaylistItem playlistItem = (PlaylistItem) obj;
        // A null label matches only another null label, and position is compared through boxing.
        return this.uri.equals(playlistItem.uri) && Objects.equals(this.label, playlistItem.label) && Objects.equals(null, null) && this.items.equals(playlistItem.items) && this.sources.equals(playlistItem.sources) && Long.valueOf(this.position).equals(playlistItem.position);
    }

    public final int hashCode() {
        int hashCode = this.uri.hashCode() * 31;
        String str = this.label;
        // 29791 == 31 * 31 * 31
        int labelHash = (hashCode + (str == null ? 0 : str.hashCode())) * 29791;
        // Mixes the fields base 31: with hashes u, s, i and r, the result is
        // (((u*31+s)*29791+i)*961+r)*961+position, with the last step done in long and truncated
        // to int.
        int itemsHash = (this.items.hashCode() + labelHash) * 961;
        return (int) ((this.sources.hashCode() + itemsHash) * 31 * 31L + this.position);
    }
}
