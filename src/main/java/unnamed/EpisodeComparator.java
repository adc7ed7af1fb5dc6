/*
 * Orders the episodes of one season by "episodeNum", lowest first.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

public final class EpisodeComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject first, JSONObject second) {
        return Integer.compare(first.optInt("episodeNum", 0), second.optInt("episodeNum", 0));
    }
}
