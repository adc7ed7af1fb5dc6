/*
 * A parsed M3U playlist as IptvCatalog.parseM3u fills it: the live, movie and series items and
 * the categories of each kind, plus the time it was built, which the playlist cache's ten-minute
 * freshness check reads.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONObject;

public final class Playlist {
    public final ArrayList<JSONObject> liveStreams = new ArrayList<>();
    public final ArrayList<JSONObject> movieStreams = new ArrayList<>();
    public final ArrayList<JSONObject> seriesStreams = new ArrayList<>();
    public final ArrayList<JSONObject> liveCategories = new ArrayList<>();
    public final ArrayList<JSONObject> movieCategories = new ArrayList<>();
    public final ArrayList<JSONObject> seriesCategories = new ArrayList<>();
    public final long loadedAt = System.currentTimeMillis();
}
