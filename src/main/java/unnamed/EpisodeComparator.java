/*
 * Orders the episodes of one season by "episodeNum", lowest first. The number passed in is the
 * merged comparator's kind; IptvCatalog builds it with 3.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

public final class EpisodeComparator implements Comparator<JSONObject> {
    public final int kind;

    public EpisodeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(JSONObject first, JSONObject second) {
        return Integer.compare(first.optInt("episodeNum", 0), second.optInt("episodeNum", 0));
    }
}
