/*
 * Holds one playlist entry (a Uri, a normalized label, an item list, an o50 of sources and a
 * position) with equality and hashing over those fields. The static block registers keys 0 to 7
 * with Formatter and j51 once, when the class loads.
 */
package unnamed;

import android.net.Uri;

import java.util.List;
import java.util.Objects;

public final class PlaylistItem {
    public final List items;
    public final String label;
    public final long position;
    public final o50 sources;
    public final Uri uri;

    static {
        Formatter.declareKeys(0, 1, 2, 3, 4);
        j51.declareKey(5);
        j51.declareKey(6);
        j51.declareKey(7);
    }

    public PlaylistItem(Uri uri, String str, CatalogStore catalogStore, List list, o50 immutableList, long j) {
        this.uri = uri;
        this.label = Text.normalize(str);
        this.items = list;
        this.sources = immutableList;
        l50 builder = o50.h();
        for (int i = 0; i < immutableList.size(); i++) {
            Source localSource = (Source) immutableList.get(i);
            // getClass() throws NullPointerException for a null entry in sources, so null entries
            // make construction fail.
            localSource.getClass();
            builder.a((Object) new Source());
        }
        builder.f();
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
