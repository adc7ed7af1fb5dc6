package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLite;
import com.sun.net.httpserver.HttpServer;
import io.deem.cinema.data.local.CatalogDatabase;
import io.deem.cinema.data.local.CatalogDatabase_Impl;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogRepositoryTest {
    /**
     * A suspending call as Java sees it: it takes the continuation and returns either its result
     * or the coroutine suspension marker.
     */
    interface Call { Object run(Continuation<Object> c); }

    private HttpServer server;
    private String base;
    private Context context;
    private CatalogRepository repo;
    private CatalogClient dao;

    @SuppressWarnings("unchecked")
    static Object await(Call call) {
        return StringUtils.runBlocking(Dispatchers.getIO(),
                (Function2<Object, Object, Object>) (scope, c) -> call.run((Continuation<Object>) c));
    }

    /**
     * Returns whatever the call throws, and fails the test with AssertionError if the call
     * completes normally.
     */
    static Throwable failure(Call call) {
        try {
            await(call);
        } catch (Throwable t) {
            return t;
        }
        throw new AssertionError("no failure");
    }

    @Before
    public void setUp() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        // Clearing the singleton makes the repository created below open its own database instead
        // of one left open by another test.
        CatalogDatabase.Companion.setInstance(null);
        server = iptv.IptvStandIn.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        repo = new CatalogRepository(context);
        dao = CatalogDatabase.Companion.getInstance().catalogDao();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Closing and clearing the singleton keeps the next test from reusing this connection.
        CatalogDatabase.Companion.getInstance().close();
        CatalogDatabase.Companion.setInstance(null);
    }

    private JSONObject xtream(String user, String pass) throws Exception {
        return new JSONObject().put("id", "x1").put("type", "xtream").put("serverUrl", base + "/")
                .put("username", user).put("password", pass);
    }

    private JSONObject m3u() throws Exception {
        return new JSONObject().put("id", "m1").put("type", "m3u").put("m3uUrl", base + "/playlist.m3u");
    }

    private static MediaItemEntity item(String pid, String id, String title, String cat, double rating, long added, int order) {
        // The normalized title comes from StringUtils.normalize, which is what lets the search
        // test match cafe to Café Olé; cat fills both category fields and order fills both order
        // positions.
        return new MediaItemEntity(pid, "live", id, title, StringUtils.normalize(title), "", cat, cat, "", "ts", "",
                order, rating, "", "", added, order);
    }

    private JSONObject page(JSONObject profile, String type, String cat, String sort, int offset, int limit) {
        // Runs one page fetch on the calling thread with an empty coroutine context; the JSON page
        // holds items, total, offset, hasMore and syncing.
        return (JSONObject) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE,
                new StreamFetchJob(offset, limit, repo, type, cat, sort, "ts", profile));
    }

    private static String ids(JSONObject page) throws Exception {
        JSONArray items = page.getJSONArray("items");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) out.append(items.getJSONObject(i).getString("id")).append(' ');
        return out.toString().trim();
    }

    private ProgressListener sink() throws Exception {
        // The reporter is built from its host; a host without a page makes it drop the reports.
        Constructor<?> make = ProgressListener.class.getConstructors()[0];
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        return (ProgressListener) make.newInstance(
                ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(make.getParameterTypes()[0]));
    }

    @Test
    public void openCreatesSchemaThatValidatesOnReopen() throws Exception {
        // A sync entry with item count 7 is written, the database is closed and a new repository
        // opens it again; reading 7 back shows the file on disk was reused.
        await(c -> dao.saveEntry(new CacheEntry("p", "live", 5L, "", "", "h", 7), c));
        CatalogDatabase.Companion.getInstance().close();
        CatalogDatabase.Companion.setInstance(null);
        CatalogRepository reopened = new CatalogRepository(context);
        CatalogDatabase db = CatalogDatabase.Companion.getInstance();
        assertTrue(context.getDatabasePath("cinema_iptv_cache_v1.db").exists());
        assertEquals(7, ((CacheEntry) await(c -> db.catalogDao().getSyncState("p", "live", c))).getItemCount());
        // Validating the reopened schema must pass; after one epg_cache index is dropped,
        // validation must fail and its message must start with that table's name.
        CatalogSchemaDelegate delegate = new CatalogSchemaDelegate((CatalogDatabase_Impl) db);
        RoomOpenDelegate.ValidationResult ok = (RoomOpenDelegate.ValidationResult) await(c ->
                DBUtil.performSuspending(db, true, false, delegate::onValidateSchema, c));
        assertTrue(ok.expectedFoundMsg, ok.isValid);
        RoomOpenDelegate.ValidationResult broken = (RoomOpenDelegate.ValidationResult) await(c ->
                DBUtil.performSuspending(db, false, false, conn -> {
                    SQLite.execSQL(conn, "DROP INDEX index_epg_cache_cachedAtMs");
                    return delegate.onValidateSchema(conn);
                }, c));
        assertFalse(broken.isValid);
        assertTrue(broken.expectedFoundMsg.startsWith("epg_cache"));
    }

    @Test
    public void m3uParseSortsEntriesAndRefusesPagesAndEmptyLists() throws Exception {
        // Six entries: a quoted group title containing a comma, a movie file, a relative live
        // path, two episodes of one show in S02E05 and 2x06 form, and an rtmp link. They are
        // counted as 2 live, 1 movie and 1 series.
        String list = "#EXTM3U\n#EXTINF:-1 group-title=\"News, World\" tvg-logo='l.png',CNN\nhttp://h/live/1.ts\n"
                + "#EXTINF:-1 group-title=\"Films\",Film\nhttp://h/f.mkv\n"
                + "#EXTINF:-1 group-title=\"Kids\",Toons\nlive/2.ts\n"
                + "#EXTINF:-1 group-title=\"Shows\",Show S02E05\nhttp://h/series/9.mp4\n"
                + "#EXTINF:-1 group-title=\"Shows\",Show 2x06\nhttp://h/series/10.mp4\n"
                + "#EXTINF:-1 group-title=\"Shows\",Other\nrtmp://h/x\n";
        ParseOptions options = new ParseOptions(false, repo, true, new java.util.HashSet<>(), "k");
        ParseResult r = (ParseResult) await(c -> PlaylistParser.INSTANCE.parsePlaylistStream("k",
                new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)), "http://h/dir/list.m3u", options, null, c));
        assertEquals(2, r.getLiveCount());
        assertEquals(1, r.getMovieCount());
        assertEquals(1, r.getSeriesCount());
        assertEquals("News, World", r.getLiveGroups().get(0).getName());
        assertEquals("Kids", r.getLiveGroups().get(1).getName());
        assertEquals("http://h/dir/live/2.ts", r.getSampleUrls().get(2));
        assertTrue(r.getContentSignature().startsWith("4_"));
        // An HTML page and a list whose only entry has no URL are both refused with
        // PlaylistException.
        for (String bad : new String[] {"<!DOCTYPE html>\n<html></html>", "#EXTM3U\n#EXTINF:-1,Only a title\n"}) {
            assertTrue(failure(c -> PlaylistParser.INSTANCE.parsePlaylistStream("k",
                    new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)), "", options, null, c))
                    instanceof PlaylistException);
        }
    }

    @Test
    public void m3uLoadStoresEncryptedUrlsAnswers304AndRefusesBadLinks() throws Exception {
        ParseResult first = (ParseResult) await(c -> repo.loadM3u("m1", base + "/playlist.m3u", c));
        assertEquals(4, first.getLiveCount());
        assertEquals(3, first.getMovieCount());
        assertEquals(1, first.getSeriesCount());
        ParseResult again = (ParseResult) await(c -> repo.loadM3u("m1", base + "/playlist.m3u", c));
        assertTrue(again.getContentSignature().startsWith("grouped:"));
        assertEquals(4, again.getLiveCount());
        // The stored stream URL begins with URL1:, while ItemFetch returns the plain URL with the
        // demo credentials in its path.
        MediaItemEntity row = (MediaItemEntity) await(c -> DBUtil.performSuspending(dao.db, true, false,
                new FilterQuery("m1", "live", "m3u_1", 3), c));
        assertTrue(row.getStreamUrl().startsWith("URL1:"));
        JSONObject json = (JSONObject) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE,
                new ItemFetch(repo, "m1", "live", "m3u_1", m3u()));
        assertEquals(base + "/live/demo/demo123/101.ts", json.getString("streamUrl"));
        // With the server stopped, prefetchIfStale for the loaded profile still returns without
        // throwing.
        server.stop(0);
        JSONObject profile = m3u();
        await(c -> repo.prefetchIfStale(profile, "live", "ts", false, c));
        server = iptv.IptvStandIn.start(0);
        String other = "http://127.0.0.1:" + server.getAddress().getPort();
        // A new server on another port checks three refusals: an HTML page, the old account whose
        // error mentions 403, and an ftp link; none of them leaves live rows for m2.
        assertTrue(failure(c -> repo.loadM3u("m2", other + "/page.html", c)) instanceof PlaylistException);
        assertTrue(failure(c -> repo.loadM3u("m2", other + "/get.php?username=old&password=old123", c))
                .getMessage().contains("403"));
        assertTrue(failure(c -> repo.loadM3u("m2", "ftp://h/list", c)) instanceof PlaylistException);
        assertEquals(0, (int) (Integer) await(c -> dao.countStreams("m2", "live", c)));
    }

    @Test
    public void xtreamSectionLoadsOnceAndOnlyWhenStale() throws Exception {
        JSONObject profile = xtream("demo", "demo123");
        // The first load stores 3 movies in 2 categories; with the server stopped the second call
        // still returns 3, so a fresh section is not fetched again.
        assertEquals(3, await(c -> repo.loadXtreamSection(profile, "movie", "ts", false, c)));
        assertEquals(2, await(c -> dao.countCategories("x1", "movie", c)));
        server.stop(0);
        assertEquals(3, await(c -> repo.loadXtreamSection(profile, "movie", "ts", false, c)));
        // Backdating the sync entry by 31 minutes makes the section stale, so the next load tries
        // the stopped server and fails with IOException.
        await(c -> dao.saveEntry(new CacheEntry("x1", "movie", System.currentTimeMillis() - 31 * 60_000L, "", "", "", 3), c));
        assertTrue(failure(c -> repo.loadXtreamSection(profile, "movie", "ts", false, c)) instanceof IOException);

        AtomicInteger hits = new AtomicInteger();
        // Each request sleeps 300 ms and is counted, so the two forced loads below overlap in
        // time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            byte[] body = "[{\"stream_id\":1,\"name\":\"A\",\"category_id\":\"1\"}]".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        JSONObject slow = xtream("u", "p").put("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        Object[] results = new Object[2];
        // Both threads get 1 item while the server is hit only once, so the overlapping forced
        // load shares the first request instead of sending its own.
        Thread other = new Thread(() -> results[1] = await(c -> repo.loadXtreamSection(slow, "live", "ts", true, c)));
        other.start();
        results[0] = await(c -> repo.loadXtreamSection(slow, "live", "ts", true, c));
        other.join();
        assertEquals("[1, 1]", java.util.Arrays.toString(results));
        assertEquals(1, hits.get());
    }

    @Test
    public void itemPagesFilterSortAndBound() throws Exception {
        JSONObject profile = xtream("demo", "demo123").put("id", "p");
        List<MediaItemEntity> rows = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            // For i from 1 to 12 the title letter is 'a' + (i*5) mod 12, so i12 gets Ta, i5 Tb,
            // i10 Tc; even i go to category a and odd i to b; rating is i mod 7, giving i6 a 6 and
            // i5, i12 a 5; added is 100 - i, so i1 is the newest.
            rows.add(item("p", "i" + i, "T" + (char) ('a' + (i * 5) % 12), i % 2 == 0 ? "a" : "b", i % 7, 100 - i, i));
        }
        await(c -> dao.insertItems(rows, c));
        await(c -> dao.saveEntry(new CacheEntry("p", "live", System.currentTimeMillis(), "", "", "", 12), c));
        // Offset -4 comes back as 0, and a limit of 5 still returns 10 of the 12 items, so hasMore
        // is true.
        JSONObject first = page(profile, "live", "all", "default", -4, 5);
        assertEquals(10, first.getJSONArray("items").length());
        assertEquals(12, first.getInt("total"));
        assertEquals(0, first.getInt("offset"));
        assertTrue(first.getBoolean("hasMore"));
        assertTrue(ids(first).startsWith("i1 i2 i3"));
        // An empty category acts like all; the page from offset 10 holds only i11 and i12, with
        // hasMore false.
        JSONObject last = page(profile, "live", "", "default", 10, 10);
        assertEquals("i11 i12", ids(last));
        assertFalse(last.getBoolean("hasMore"));
        // RECENT in upper case sorts like recent, newest first; az follows the title letters
        // above, and rating puts i6 before the tied i5 and i12.
        assertTrue(ids(page(profile, "live", "all", "RECENT", 0, 10)).startsWith("i1 i2"));
        assertTrue(ids(page(profile, "live", "all", "az", 0, 10)).startsWith("i12 i5 i10"));
        assertTrue(ids(page(profile, "live", "all", "rating", 0, 10)).startsWith("i6 i5 i12"));
        // Category a holds the six even items, listed newest first, and under az its titles run
        // Ta, Tc, Te.
        JSONObject cat = page(profile, "live", "a", "recent", 0, 10);
        assertEquals(6, cat.getInt("total"));
        assertEquals("i2 i4 i6 i8 i10 i12", ids(cat));
        assertTrue(ids(page(profile, "live", "a", "az", 0, 10)).startsWith("i12 i10 i8"));
        assertFalse(cat.getBoolean("syncing"));
    }

    @Test
    public void searchMatchesPrefixThenSubstringAndCachesPages() throws Exception {
        JSONObject profile = xtream("demo", "demo123").put("id", "p");
        List<MediaItemEntity> rows = new ArrayList<>();
        rows.add(item("p", "1", "Harbor Town", "a", 1, 1, 1));
        rows.add(item("p", "2", "Live Harbor", "a", 1, 2, 2));
        rows.add(item("p", "3", "Café Olé", "a", 1, 3, 3));
        await(c -> dao.insertItems(rows, c));
        // Each of the three sections gets a fresh sync entry before searching.
        for (String t : new String[] {"live", "movie", "series"}) {
            await(c -> dao.saveEntry(new CacheEntry("p", t, System.currentTimeMillis(), "", "", "", 1), c));
        }
        // Padded upper-case HARB matches both Harbor Town and Live Harbor; arbo matches the same
        // two inside their words; cafe matches Café Olé through the normalized title; live matches
        // only the title Live Harbor.
        JSONObject prefix = (JSONObject) await(c -> MediaSearchContinuationKt.searchMedia(20, 0, repo, "  HARB ", null, "ts", profile, c));
        assertEquals(2, prefix.getInt("total"));
        JSONObject inside = (JSONObject) await(c -> MediaSearchContinuationKt.searchMedia(20, 0, repo, "arbo", "live", "ts", profile, c));
        assertEquals(2, inside.getInt("total"));
        JSONObject accent = (JSONObject) await(c -> MediaSearchContinuationKt.searchMedia(20, 0, repo, "cafe", "all", "ts", profile, c));
        assertEquals(1, accent.getInt("total"));
        JSONObject word = (JSONObject) await(c -> MediaSearchContinuationKt.searchMedia(20, 0, repo, "live", "all", "ts", profile, c));
        assertEquals(1, word.getInt("total"));
        // After the live rows are deleted, the same query in another spelling still returns 2, so
        // the earlier result is served from the cache.
        await(c -> dao.deleteSection("p", "live", c));
        JSONObject cached = (JSONObject) await(c -> MediaSearchContinuationKt.searchMedia(20, 0, repo, "harb", "all", "ts", profile, c));
        assertEquals(2, cached.getInt("total"));
    }

    @Test
    public void epgIsDecodedAndCachedForFifteenMinutes() throws Exception {
        JSONObject profile = xtream("demo", "demo123");
        JSONArray epg = (JSONArray) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new EpgFetcher(profile, repo, "103"));
        assertEquals("Football Live", epg.getJSONObject(0).getString("title"));
        assertEquals("League match.", epg.getJSONObject(0).getString("description"));
        server.createContext("/blank/player_api.php", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        JSONObject blank = xtream("demo", "demo123").put("serverUrl", base + "/blank");
        assertEquals(0, ((JSONArray) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new EpgFetcher(blank, repo, "101"))).length());
        // With the server stopped the cached list comes back unchanged; an entry backdated by 16
        // minutes is past its fifteen-minute life, so the fetch goes to the server and fails with
        // IOException.
        server.stop(0);
        JSONArray cached = (JSONArray) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new EpgFetcher(profile, repo, "103"));
        assertEquals(epg.toString(), cached.toString());
        await(c -> DBUtil.performSuspending(dao.db, false, true,
                new CacheWrite(dao, 0, new EpgCacheEntry("x1", "103", "[]", System.currentTimeMillis() - 16 * 60_000L)), c));
        assertThrows(IOException.class, () -> StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new EpgFetcher(profile, repo, "103")));
    }

    @Test
    public void refreshCountsSectionsAndReportsFailedOnes() throws Exception {
        JSONObject profile = xtream("demo", "demo123");
        // The demo account gives counts 4, 3 and 1, and the summary reports 2 live categories, 1
        // series category, 3 movies and a ready catalog.
        int[] counts = (int[]) await(c -> new SeriesSeasonsLoader(repo).refreshCatalog(profile, "ts", c));
        assertEquals("[4, 3, 1]", java.util.Arrays.toString(counts));
        JSONObject summary = (JSONObject) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new CountsFetch(profile, repo));
        assertEquals(2, summary.getInt("liveCategories"));
        assertEquals(1, summary.getInt("seriesCategories"));
        assertEquals(3, summary.getInt("movieCount"));
        assertTrue(summary.getBoolean("catalogReady"));
        // For the old account under another id, the failure message must contain the Arabic words
        // for channels and for series.
        JSONObject expired = xtream("old", "old123").put("id", "x2");
        String message = failure(c -> new SeriesSeasonsLoader(repo).refreshCatalog(expired, "ts", c)).getMessage();
        assertTrue(message, message.contains("القنوات") && message.contains("المسلسلات"));
    }

    @Test
    public void m3uImportGivesCountsAndSeriesSeasons() throws Exception {
        // Importing the m3u profile must yield at least one item in some section.
        int[] counts = repo.importContent(m3u(), "ts", sink());
        assertTrue(counts[0] + counts[1] + counts[2] > 0);
        // The one series has two seasons; the first has 3 episodes, and the second episode of
        // season two carries episode number 2 and a .mkv URL with the demo credentials; the movie
        // section has 2 categories.
        JSONObject series = page(m3u(), "series", "all", "default", 0, 10);
        assertEquals(1, series.getInt("total"));
        String id = series.getJSONArray("items").getJSONObject(0).getString("id");
        JSONObject show = (JSONObject) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE,
                new SeriesSeasonsLoader(m3u(), repo, id));
        JSONArray seasons = show.getJSONArray("seasons");
        assertEquals(2, seasons.length());
        assertEquals(3, seasons.getJSONObject(0).getJSONArray("episodes").length());
        JSONObject episode = seasons.getJSONObject(1).getJSONArray("episodes").getJSONObject(1);
        assertEquals(2, episode.getInt("episodeNum"));
        assertEquals(base + "/series/demo/demo123/3005.mkv", episode.getString("streamUrl"));
        assertEquals(2, ((JSONArray) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE,
                new CategoryFetch(repo, m3u(), "movie"))).length());
    }

    @Test
    public void cacheClearDropsOnlyThatProfile() throws Exception {
        // Both profiles get a live row but only a gets a sync entry; clearing a removes its row
        // and entry and leaves the row of b.
        await(c -> dao.insertItems(List.of(item("a", "1", "One", "c", 0, 0, 0), item("b", "1", "One", "c", 0, 0, 0)), c));
        await(c -> dao.saveEntry(new CacheEntry("a", "live", 1L, "", "", "", 1), c));
        StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new CacheClear(repo, "a"));
        assertEquals(0, (int) (Integer) await(c -> dao.countStreams("a", "live", c)));
        assertNull(await(c -> dao.getSyncState("a", "live", c)));
        assertEquals(1, (int) (Integer) await(c -> dao.countStreams("b", "live", c)));
    }
}
