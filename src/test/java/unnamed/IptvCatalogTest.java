package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountServiceTest.off;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IptvCatalogTest {
    private HttpServer server;
    private String base;
    private IptvCatalog catalog;
    private JSONObject profile;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; base is then built from the real one.
        server = iptv.IptvStandIn.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        catalog = new IptvCatalog(RuntimeEnvironment.getApplication());
        // Server URL, username and password all reappear in stream URLs, as in
        // base/movie/demo/demo123/202.mkv.
        profile = new JSONObject().put("id", "p1").put("type", "xtream").put("name", "Home")
                .put("serverUrl", base).put("username", "demo").put("password", "demo123");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Joins titles with a trailing '|', so the whole order is compared as one string, for example
     * "A|B|".
     */
    private static String titles(ArrayList<JSONObject> items) {
        StringBuilder out = new StringBuilder();
        for (JSONObject item : items) out.append(item.optString("title")).append('|');
        return out.toString();
    }

    @Test
    public void categoriesAndCounts() throws Exception {
        JSONArray live = off(() -> catalog.listCategories("live", profile));
        assertEquals(2, live.length());
        assertEquals("News", live.getJSONObject(0).getString("name"));
        assertEquals(2, off(() -> catalog.listCategories("movie", profile)).length());
        assertEquals(1, off(() -> catalog.listCategories("series", profile)).length());
        JSONObject counts = off(() -> catalog.getCategoryCounts(profile));
        assertEquals(2, counts.getInt("liveCategories"));
        assertEquals(2, counts.getInt("movieCategories"));
        assertEquals(1, counts.getInt("seriesCategories"));
    }

    @Test
    public void itemsInMemoryCarryPlayableUrlsAndSort() throws Exception {
        ArrayList<JSONObject> movies = off(() -> catalog.listStreams(profile, "movie", "all", "ts"));
        assertEquals(3, movies.size());
        assertEquals(base + "/movie/demo/demo123/202.mkv", movies.get(1).getString("streamUrl"));
        assertEquals("2019", movies.get(1).getString("year"));
        // Category "2" holds two live streams, and the requested m3u8 format becomes the extension
        // of the live URLs.
        ArrayList<JSONObject> sports = off(() -> catalog.listStreams(profile, "live", "2", "m3u8"));
        assertEquals(2, sports.size());
        assertEquals(base + "/live/demo/demo123/103.m3u8", sports.get(0).getString("streamUrl"));

        // Mode 2 gives ascending title order. Mode 1 puts id 203 first. Mode 0 gives the reverse
        // of mode 2's order for these three titles.
        Collections.sort(movies, new ItemComparator(2));
        assertEquals("Fast Track (2014)|Night Run (2019)|Quiet Harbor (2008)|", titles(movies));
        Collections.sort(movies, new ItemComparator(1));
        assertEquals("203", movies.get(0).getString("id"));
        Collections.sort(movies, new ItemComparator(0));
        assertEquals("Quiet Harbor (2008)|Night Run (2019)|Fast Track (2014)|", titles(movies));
    }

    @Test
    public void episodesMovieAndEpg() throws Exception {
        // Series 301 has two seasons. The first has three episodes numbered up to 3, each typed
        // "episode".
        JSONArray seasons = off(() -> catalog.getSeriesInfo("301", profile)).getJSONArray("seasons");
        assertEquals(2, seasons.length());
        JSONArray first = seasons.getJSONObject(0).getJSONArray("episodes");
        assertEquals(3, first.length());
        assertEquals(3, first.getJSONObject(2).getInt("episodeNum"));
        assertEquals("episode", first.getJSONObject(0).getString("type"));
        JSONObject episode = seasons.getJSONObject(1).getJSONArray("episodes").getJSONObject(0);
        // An episode URL is built from the series path, the credentials, the episode id and .mkv.
        assertEquals(base + "/series/demo/demo123/" + episode.getString("id") + ".mkv", episode.getString("streamUrl"));

        JSONObject movie = off(() -> catalog.getMovieInfo("202", profile));
        assertEquals("Night Run (2019)", movie.getString("title"));
        assertEquals("mkv", movie.getString("containerExt"));
        assertTrue(movie.getString("backdrop").endsWith("backdrop-movie-202.png"));

        JSONArray epg = off(() -> catalog.getShortEpg("101", profile));
        assertEquals("نشرة الأخبار", epg.getJSONObject(0).getString("title"));
    }

    @Test
    public void playlistsAreParsedAndWebPagesRefused() throws Exception {
        // Three entries: one with a relative URL and tvg attributes, and two absolute ones grouped
        // as Movies and Series.
        String text = "#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"l.png\" group-title=\"News\",City News\n"
                + "live/1.ts\n"
                + "#EXTINF:-1 group-title=\"Movies\",Film\nhttp://h/movie/u/p/5.mkv\n"
                + "#EXTINF:-1 group-title=\"Series\",Show S01E01\nhttp://h/s/9.mp4\n";
        Playlist parsed = IptvCatalog.parseM3u(new BufferedReader(new StringReader(text)), "http://h/dir/list.m3u");
        assertEquals("http://h/dir/live/1.ts", parsed.liveStreams.get(0).getString("streamUrl"));
        // The title is the text after the comma on the EXTINF line.
        assertEquals("Film", parsed.movieStreams.get(0).getString("title"));
        assertEquals(1, parsed.seriesStreams.size());
        assertEquals("News", parsed.liveCategories.get(0).getString("name"));
        // Text that starts as an HTML document is refused with PlaylistException instead of
        // yielding an empty playlist.
        assertThrows(PlaylistException.class, () -> IptvCatalog.parseM3u(
                new BufferedReader(new StringReader("<!DOCTYPE html>\n<html></html>\n")), ""));

        Playlist fetched = off(() -> catalog.fetchPlaylist(base + "/playlist.m3u", true));
        assertEquals(4, fetched.liveStreams.size());
        assertEquals(3, fetched.movieStreams.size());
        assertEquals(5, fetched.seriesStreams.size());
        // A served HTML page and a get.php URL with expired credentials are both refused.
        assertThrows(PlaylistException.class, () -> off(() -> catalog.fetchPlaylist(base + "/page.html", true)));
        String expired = base + "/get.php?username=old&password=old123&type=m3u_plus&output=ts";
        assertThrows(PlaylistException.class, () -> off(() -> catalog.fetchPlaylist(expired, true)));
    }

    @Test
    public void searchMatchesTitlesWithinTheFilter() throws Exception {
        SearchEngine search = new SearchEngine(catalog);
        // "news" matches titles containing "News", so the match ignores case. Two items match
        // across all types.
        JSONObject all = off(() -> search.search(profile, "news", "all", 0, 30, "ts"));
        assertEquals(2, all.getInt("total"));
        assertTrue(all.getJSONArray("items").getJSONObject(0).getString("title").contains("News"));
        // The same query limited to movies finds nothing.
        assertEquals(0, off(() -> search.search(profile, "news", "movie", 0, 30, "ts")).getInt("total"));
        // A whitespace-only query returns no items.
        assertEquals(0, off(() -> search.search(profile, "  ", "all", 0, 30, "ts")).getJSONArray("items").length());
    }
}
