/*
 * Loads IPTV catalogs from two kinds of source, each described by a JSONObject. M3U playlists are
 * fetched over HTTP and parsed into live, movie and series lists. player_api.php servers are
 * queried by action, and their replies are mapped to uniform item objects with id, type, title,
 * poster, categoryId and, where playable, streamUrl. When a CatalogRepository can be built,
 * categories, counts, EPG and some item lookups are handed to it through blocking calls; otherwise
 * the results are built here. API replies sit in an LRU response cache and parsed playlists in a
 * per-source map, both fresh for ten minutes, and authenticate checks account state before a
 * source is used.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.coroutines.EmptyCoroutineContext;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shared state is guarded so several threads may call in: the LRU cache is only touched inside
 * synchronized blocks on itself, and the playlist map is concurrent.
 */
public final class IptvCatalog {
    /**
     * Cap on what parseM3u reads, counted as characters plus one per line rather than true bytes;
     * reading stops quietly at the cap instead of failing.
     */
    private static final long MAX_M3U_SIZE_BYTES = 120L * 1024L * 1024L;
    /**
     * Cap on one fetchBody reply, checked once before the bytes are read and once on the bytes
     * actually read.
     */
    private static final long MAX_RESPONSE_SIZE_BYTES = 25L * 1024L * 1024L;
    /**
     * Matches key=value attributes of an #EXTINF line with double- or single-quoted values: group
     * 2 holds a double-quoted value and group 3 a single-quoted one. For example, tvg-logo="a.png"
     * gives key tvg-logo and value a.png; unquoted values are not matched at all.
     */
    public static final Pattern attributePattern = Pattern.compile("([a-zA-Z0-9_-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    /**
     * Used for API calls, authentication and playlist downloads.
     */
    public final OkHttpClient httpClient;
    /**
     * Used only for the short Range probes in validatePlaylistPlayability.
     */
    public final OkHttpClient probeClient;
    /**
     * Ten minutes, applied to responseCache entries through createdAt and to playlistCache entries
     * through loadedAt.
     */
    private static final long CACHE_TTL_MS = 10L * 60L * 1000L;
    /**
     * Finds a four-digit year from 1900 to 2099 anywhere in the text with no word boundaries, so
     * "Film (2014) HD" and "12014" both yield 2014.
     */
    public static final Pattern yearPattern = Pattern.compile("(19\\d{2}|20\\d{2})");
    /**
     * Holds at most 48 distinct API replies, keyed by source id, action and extra parameters. A
     * stale entry is not removed on read; it is skipped until it is overwritten or evicted.
     */
    public final LruCache<String, CachedResponse> responseCache = new LruCache<>(48);
    /**
     * Parsed playlists keyed by source id, written by loadPlaylist and cachePlaylist and cleared
     * by invalidateCache.
     */
    public final ConcurrentHashMap<String, Playlist> playlistCache = new ConcurrentHashMap<>();
    /**
     * Null when building CatalogRepository failed; each public method tests it and then uses the
     * local network and parsing paths instead.
     */
    public final CatalogRepository repository;

    /**
     * Prefers the clients held by the repository. Any Throwable while building the repository or
     * reading its clients leaves repo null and makes this class build its own pair of clients.
     */
    public IptvCatalog(Context context) {
        CatalogRepository repo = null;
        OkHttpClient client = null;
        OkHttpClient probe = null;

        try {
            CatalogRepository created = new CatalogRepository(context.getApplicationContext());
            NetworkClients clients = created.clients;
            client = clients.httpClient;
            probe = clients.probeClient;
            // Assigned last, so a failure reading either client leaves the repository unused rather than
            // half set up.
            repo = created;
        } catch (Throwable e) {
            Log.e("NovaCatalog", "CatalogRepository init failed; falling back to OkHttp", e);
        }

        this.repository = repo;

        // Both clients come from the repository or both are built here; if either one is missing,
        // the pair is never mixed.
        if (client != null && probe != null) {
            this.httpClient = client;
            this.probeClient = probe;
        } else {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.writeTimeout(15L, TimeUnit.SECONDS);
            clientBuilder.readTimeout(45L, TimeUnit.SECONDS);
            clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
            clientBuilder.followRedirects(true);
            clientBuilder.followSslRedirects(true);
            this.httpClient = clientBuilder.build();
            OkHttpClient.Builder probeBuilder = new OkHttpClient.Builder();
            probeBuilder.writeTimeout(6L, TimeUnit.SECONDS);
            probeBuilder.readTimeout(6L, TimeUnit.SECONDS);
            probeBuilder.followRedirects(true);
            probeBuilder.followSslRedirects(true);
            this.probeClient = probeBuilder.build();
        }
    }

    /**
     * Always empties the whole response cache, whatever sourceId is, so replies of other sources
     * are fetched again too. Playlists are dropped for one source, or for all when sourceId is
     * null. The repository clear runs through runBlocking, so this call waits for it to finish.
     */
    public void invalidateCache(String sourceId) {
        synchronized (responseCache) {
            responseCache.evictAll();
        }
        if (sourceId == null) {
            playlistCache.clear();
        } else {
            playlistCache.remove(sourceId);
        }
        if (repository != null) {
            StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new CacheClear(repository, sourceId));
        }
    }

    /**
     * type is the content kind: "movie" and "series" select those lists, and any
     * other value, including null, means live. Both paths return objects with id and name.
     */
    public JSONArray listCategories(String type, JSONObject source) throws IOException, JSONException {
        if (repository != null) {
            // The repository result is returned as it is, with no local fallback even when it is
            // empty.
            return (JSONArray) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new CategoryFetch(repository, source, type));
        }

        // A missing type counts as the API-server kind, so only an explicit m3u value, in any
        // letter case, takes the playlist path.
        String sourceType = source.optString("type", "xtream");
        if ("m3u".equalsIgnoreCase(sourceType)) {
            Playlist playlist = loadPlaylist(source);
            ArrayList<JSONObject> categories = "movie".equals(type)
                ? playlist.movieCategories
                : "series".equals(type) ? playlist.seriesCategories : playlist.liveCategories;
            JSONArray out = new JSONArray();
            // The returned array holds the playlist's own category objects, so changing an item
            // also changes the cached playlist.
            for (JSONObject category : categories) {
                out.put(category);
            }
            return out;
        }
        String action = "movie".equals(type) ? "get_vod_categories"
            : "series".equals(type) ? "get_series_categories"
            : "get_live_categories";

        // The reply is cached for ten minutes under the source id and action, so repeated calls do
        // not hit the server.
        String json = callPlayerApi(action, null, source);
        JSONArray categories = parseJsonArray(json);
        JSONArray out = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                JSONObject item = new JSONObject();
                // A category without category_id gets its array index as its id, so the third
                // entry gets "2".
                item.put("id", category.optString("category_id", String.valueOf(i)));
                item.put("name", category.optString("category_name", "بدون تصنيف"));
                out.put(item);
            }
        }

        return out;
    }

    /**
     * Returns uniform items for one content type; a categoryId that is null, empty or "all" means
     * no filter. On API sources streamFormat only affects live URLs: "m3u8" gives .m3u8 and any
     * other value gives .ts.
     */
    public ArrayList<JSONObject> listStreams(
        JSONObject sourceObj,
        String type,
        String categoryId,
        String streamFormat
    ) throws IOException, JSONException {
        String sourceType = sourceObj.optString("type", "xtream");
        if ("m3u".equalsIgnoreCase(sourceType)) {
            Playlist playlist = loadPlaylist(sourceObj);
            ArrayList<JSONObject> streams = "movie".equals(type)
                ? playlist.movieStreams
                : "series".equals(type) ? playlist.seriesStreams : playlist.liveStreams;
            if (categoryId == null || categoryId.isEmpty() || "all".equals(categoryId)) {
                // Returns a new list, so callers can add or remove entries without touching the
                // cached list; the objects inside are still shared.
                return new ArrayList<>(streams);
            }
            ArrayList<JSONObject> filtered = new ArrayList<>();
            for (JSONObject stream : streams) {
                if (categoryId.equals(stream.optString("categoryId"))) {
                    filtered.add(stream);
                }
            }
            return filtered;
        }
        String action = "movie".equals(type)
            ? "get_vod_streams"
            : "series".equals(type) ? "get_series" : "get_live_streams";
        // The filter goes to the server as an extra parameter, which also puts it into the
        // response cache key, so each category is cached separately.
        String extraParams = categoryId != null && !categoryId.isEmpty() && !"all".equals(categoryId)
            ? "&category_id=" + StringUtils.urlEncode(categoryId)
            : null;

        String json = callPlayerApi(action, extraParams, sourceObj);
        JSONArray streams = parseJsonArray(json);
        // Credentials are URL-encoded once here and reused as path segments in every stream URL
        // built below.
        String serverUrl = StringUtils.normalizeServerUrl(sourceObj.optString("serverUrl"));
        String username = StringUtils.urlEncode(sourceObj.optString("username"));
        String password = StringUtils.urlEncode(sourceObj.optString("password"));
        String extension = "m3u8".equals(streamFormat) ? "m3u8" : "ts";
        ArrayList<JSONObject> out = new ArrayList<>(streams.length());

        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if (stream != null) {
                JSONObject item = new JSONObject();
                if ("series".equals(type)) {
                    item.put("id", stream.optString("series_id"));
                    item.put("type", "series");
                    item.put("title", stream.optString("name", ""));
                    item.put("poster", stream.optString("cover", ""));
                    item.put("categoryId", stream.optString("category_id", ""));
                    item.put("rating", parseDoubleOrZero(stream.optString("rating", "0")));
                    // releaseDate is preferred over year, and extractYear keeps only the year, so
                    // "2019-05-01" gives "2019".
                    item.put("year", extractYear(stream.optString("releaseDate", stream.optString("year", ""))));
                    item.put("plot", stream.optString("plot", ""));
                    // last_modified wins over added; a value that is not an integer becomes 0.
                    item.put("added", parseLongOrZero(stream.optString("last_modified", stream.optString("added", "0"))));
                } else if ("movie".equals(type)) {
                    String id = stream.optString("stream_id");
                    String container = stream.optString("container_extension", "mp4");
                    // An explicit empty container_extension also becomes mp4, because optString
                    // uses its default only when the key is absent.
                    if (container.isEmpty()) {
                        container = "mp4";
                    }

                    item.put("id", id);
                    item.put("type", "movie");
                    item.put("title", stream.optString("name", ""));
                    item.put("poster", stream.optString("stream_icon", ""));
                    item.put("categoryId", stream.optString("category_id", ""));
                    item.put("rating", parseDoubleOrZero(stream.optString("rating", "0")));
                    // Movies take their year from the name, for example a title ending in
                    // "(2014)".
                    item.put("year", extractYear(stream.optString("name", "")));
                    item.put("containerExt", container);
                    item.put("added", parseLongOrZero(stream.optString("added", "0")));
                    // Movie URL form is server/movie/user/pass/id.container, e.g.
                    // .../movie/u/p/123.mkv.
                    item.put("streamUrl", serverUrl + "/movie/" + username + "/" + password + "/" + id + "." + container);
                } else {
                    String id = stream.optString("stream_id");
                    item.put("id", id);
                    item.put("type", "live");
                    item.put("title", stream.optString("name", ""));
                    item.put("poster", stream.optString("stream_icon", ""));
                    item.put("categoryId", stream.optString("category_id", ""));
                    item.put("epgId", stream.optString("epg_channel_id", ""));
                    // num falls back to the 1-based position in the reply, so the first entry
                    // without num gets 1.
                    item.put("streamNum", stream.optInt("num", i + 1));
                    item.put("added", parseLongOrZero(stream.optString("added", "0")));
                    // Live URL form is server/live/user/pass/id.ext, with ext being the m3u8 or ts
                    // value chosen above.
                    item.put("streamUrl", serverUrl + "/live/" + username + "/" + password + "/" + id + "." + extension);
                }
                out.add(item);
            }
        }

        return out;
    }

    /**
     * Without a repository this makes three listCategories calls, each of which may download or
     * reuse a cached reply or playlist, and keeps only the array lengths.
     */
    public JSONObject getCategoryCounts(JSONObject sourceObj) throws IOException, JSONException {
        if (repository != null) {
            return (JSONObject) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE, new CountsFetch(sourceObj, repository));
        }

        JSONObject out = new JSONObject();
        JSONArray live = listCategories("live", sourceObj);
        JSONArray movies = listCategories("movie", sourceObj);
        JSONArray series = listCategories("series", sourceObj);
        out.put("liveCategories", live.length());
        out.put("movieCategories", movies.length());
        out.put("seriesCategories", series.length());
        return out;
    }

    /**
     * For m3u sources it returns the stored item unchanged, or null after logging. For API sources
     * it builds a detail object from get_vod_info.
     */
    public JSONObject getMovieInfo(String movieId, JSONObject sourceObj) throws IOException, JSONException {
        String sourceType = sourceObj.optString("type");
        if ("m3u".equalsIgnoreCase(sourceType)) {
            // With a repository the local playlist is never consulted, even when the repository
            // finds nothing.
            if (repository != null) {
                String sourceId = sourceObj.optString("id");
                JSONObject movie = (JSONObject) StringUtils.runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    new ItemFetch(repository, sourceId, "movie", movieId, sourceObj)
                );
                if (movie != null) {
                    return movie;
                }
                Logger.i("تعذر العثور على الفيلم المطلوب");
                return null;
            }

            // Linear search by the m3u_N id assigned in parseM3u; it may trigger a playlist
            // download when the cached copy is older than ten minutes.
            for (JSONObject movie : loadPlaylist(sourceObj).movieStreams) {
                if (movieId.equals(movie.optString("id"))) {
                    return movie;
                }
            }
            Logger.i("تعذر العثور على الفيلم المطلوب");
            return null;
        }

        String json = callPlayerApi("get_vod_info", "&vod_id=" + StringUtils.urlEncode(movieId), sourceObj);
        // A reply that is not a JSON object throws JSONException to the caller; unlike the list
        // replies, there is no empty fallback.
        JSONObject info = new JSONObject(json);
        JSONObject vodInfo = info.optJSONObject("info");
        JSONObject vodMovieData = info.optJSONObject("movie_data");
        String serverUrl = StringUtils.normalizeServerUrl(sourceObj.optString("serverUrl"));
        String username = StringUtils.urlEncode(sourceObj.optString("username"));
        String password = StringUtils.urlEncode(sourceObj.optString("password"));
        // The stream_id from movie_data wins over the requested id, so the returned id is the one
        // the server reports.
        String finalMovieId = vodMovieData != null ? vodMovieData.optString("stream_id", movieId) : movieId;
        String container = vodMovieData != null ? vodMovieData.optString("container_extension", "mp4") : "mp4";
        if (container.isEmpty()) {
            container = "mp4";
        }

        JSONObject out = new JSONObject();
        out.put("id", finalMovieId);
        out.put("type", "movie");
        // The title prefers movie_data.name and falls back to info.name when that is empty or
        // missing.
        out.put("title", vodMovieData != null && !vodMovieData.optString("name").isEmpty() ? vodMovieData.optString("name") : vodInfo != null ? vodInfo.optString("name", "") : "");
        out.put("poster", vodInfo != null ? vodInfo.optString("movie_image", "") : "");
        // backdrop_path may be an array or a plain string; the first element is used when the
        // array is non-empty, otherwise the string form.
        out.put("backdrop", vodInfo != null ? (vodInfo.optJSONArray("backdrop_path") != null && vodInfo.optJSONArray("backdrop_path").length() > 0 ? vodInfo.optJSONArray("backdrop_path").optString(0, "") : vodInfo.optString("backdrop_path", "")) : "");
        // plot falls back to description when plot is absent.
        out.put("plot", vodInfo != null ? vodInfo.optString("plot", vodInfo.optString("description", "")) : "");
        out.put("cast", vodInfo != null ? vodInfo.optString("cast", "") : "");
        out.put("director", vodInfo != null ? vodInfo.optString("director", "") : "");
        out.put("genre", vodInfo != null ? vodInfo.optString("genre", "") : "");
        out.put("duration", vodInfo != null ? vodInfo.optString("duration", "") : "");
        out.put("rating", vodInfo != null ? parseDoubleOrZero(vodInfo.optString("rating", "0")) : 0.0);
        out.put("year", vodInfo != null ? extractYear(vodInfo.optString("releasedate", "")) : "");
        out.put("containerExt", container);
        out.put("streamUrl", serverUrl + "/movie/" + username + "/" + password + "/" + finalMovieId + "." + container);
        return out;
    }

    /**
     * Returns id, title, poster and a seasons array. Each season holds seasonNum, name and an
     * ordered episodes array.
     */
    public JSONObject getSeriesInfo(String seriesId, JSONObject sourceObj) throws IOException, JSONException {
        String sourceType = sourceObj.optString("type");
        if ("m3u".equalsIgnoreCase(sourceType)) {
            JSONObject seriesEntry = null;
            // The repository's full season structure is tried first; only a null result falls
            // through to the single-entry wrapping below.
            if (repository != null) {
                seriesEntry = (JSONObject) StringUtils.runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    new SeriesSeasonsLoader(sourceObj, repository, seriesId)
                );
                if (seriesEntry != null) {
                    return seriesEntry;
                }
            }

            // Without a repository the entry comes from the cached or freshly loaded playlist;
            // with one, it comes from the repository's stored item.
            if (repository == null) {
                for (JSONObject entry : loadPlaylist(sourceObj).seriesStreams) {
                    if (seriesId.equals(entry.optString("id"))) {
                        seriesEntry = entry;
                        break;
                    }
                }
            } else {
                String sourceId = sourceObj.optString("id");
                seriesEntry = (JSONObject) StringUtils.runBlocking(
                    EmptyCoroutineContext.INSTANCE,
                    new ItemFetch(repository, sourceId, "series", seriesId, sourceObj)
                );
            }

            // M3U entries carry no season data, so a found entry becomes episode 1 of season 1.
            // When nothing is found, the result still has one season with an empty episodes list
            // and no id or title.
            JSONObject out = new JSONObject();
            JSONArray seasons = new JSONArray();
            JSONArray episodes = new JSONArray();
            if (seriesEntry != null) {
                out.put("id", seriesId);
                out.put("title", seriesEntry.optString("title"));
                out.put("poster", seriesEntry.optString("poster"));
                out.put("plot", "");
                // The entry is copied through its string form, so adding seriesId and numbers does
                // not change the stored entry.
                JSONObject episode = new JSONObject(seriesEntry.toString());
                episode.put("seriesId", seriesId);
                episode.put("seasonNum", 1);
                episode.put("episodeNum", 1);
                episodes.put(episode);
            }

            JSONObject season = new JSONObject();
            season.put("seasonNum", 1);
            season.put("name", "الموسم 1");
            season.put("episodes", episodes);
            seasons.put(season);
            out.put("seasons", seasons);
            return out;
        }

        // series_id is URL-encoded and becomes part of the response cache key.
        String json = callPlayerApi("get_series_info", "&series_id=" + StringUtils.urlEncode(seriesId), sourceObj);
        JSONObject info = new JSONObject(json);
        JSONObject serData = info.optJSONObject("info");
        JSONObject episodesData = info.optJSONObject("episodes");
        String serverUrl = StringUtils.normalizeServerUrl(sourceObj.optString("serverUrl"));
        String username = StringUtils.urlEncode(sourceObj.optString("username"));
        String password = StringUtils.urlEncode(sourceObj.optString("password"));
        JSONObject out = new JSONObject();
        out.put("id", seriesId);
        out.put("title", serData != null ? serData.optString("name", "") : "");
        out.put("poster", serData != null ? serData.optString("cover", "") : "");
        out.put("backdrop", serData != null ? (serData.optJSONArray("backdrop_path") != null && serData.optJSONArray("backdrop_path").length() > 0 ? serData.optJSONArray("backdrop_path").optString(0, "") : serData.optString("backdrop_path", "")) : "");
        out.put("plot", serData != null ? serData.optString("plot", "") : "");
        out.put("genre", serData != null ? serData.optString("genre", "") : "");
        out.put("rating", serData != null ? parseDoubleOrZero(serData.optString("rating", "0")) : 0.0);
        out.put("year", serData != null ? extractYear(serData.optString("releaseDate", "")) : "");

        // Season keys are trimmed and parsed as integers, and keys that are not numbers are
        // dropped. Sorting then gives numeric order, so keys "10", "2", "1" become 1, 2, 10.
        ArrayList<Integer> seasonNums = new ArrayList<>();
        if (episodesData != null) {
            Iterator<String> keys = episodesData.keys();
            while (keys.hasNext()) {
                try {
                    seasonNums.add(Integer.parseInt(keys.next().trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        Collections.sort(seasonNums);

        JSONArray seasons = new JSONArray();
        for (Integer seasonNum : seasonNums) {
            // The array is read back under the number's plain text, so only keys written exactly
            // as that number, such as "2", produce a season.
            JSONArray episodes = episodesData.optJSONArray(String.valueOf(seasonNum));
            if (episodes == null) {
                continue;
            }
            ArrayList<JSONObject> eps = new ArrayList<>();
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject ep = episodes.optJSONObject(i);
                if (ep != null) {
                    String epId = ep.optString("id");
                    String container = ep.optString("container_extension", "mp4");
                    if (container.isEmpty()) {
                        container = "mp4";
                    }
                    JSONObject epInfo = ep.optJSONObject("info");
                    JSONObject episode = new JSONObject();
                    episode.put("id", epId);
                    episode.put("type", "episode");
                    episode.put("seriesId", seriesId);
                    // Reads the title already stored in out above, so this must stay after that
                    // put.
                    episode.put("seriesTitle", out.optString("title"));
                    episode.put("seasonNum", seasonNum);
                    // episode_num falls back to the 1-based position within the season's array.
                    episode.put("episodeNum", ep.optInt("episode_num", i + 1));
                    episode.put("title", ep.optString("title", "الحلقة " + (i + 1)));
                    // The episode's own image wins; an empty or missing one falls back to the
                    // series poster.
                    episode.put("poster", epInfo != null && !epInfo.optString("movie_image").isEmpty() ? epInfo.optString("movie_image") : out.optString("poster"));
                    episode.put("plot", epInfo != null ? epInfo.optString("plot", "") : "");
                    episode.put("duration", epInfo != null ? epInfo.optString("duration", "") : "");
                    episode.put("containerExt", container);
                    episode.put("streamUrl", serverUrl + "/series/" + username + "/" + password + "/" + epId + "." + container);
                    eps.add(episode);
                }
            }

            // Sorted as a Java list with EpisodeComparator and then copied into a JSONArray, which
            // has no sort of its own.
            Collections.sort(eps, new EpisodeComparator());
            JSONArray ordered = new JSONArray();
            for (JSONObject epiObj : eps) {
                ordered.put(epiObj);
            }

            JSONObject season = new JSONObject();
            season.put("seasonNum", seasonNum);
            season.put("name", "الموسم " + seasonNum);
            season.put("episodes", ordered);
            seasons.put(season);
        }

        out.put("seasons", seasons);
        return out;
    }

    /**
     * Sources that are not of the API-server kind and have no repository get an empty array. The
     * API request asks for at most 4 listings.
     */
    public JSONArray getShortEpg(String streamId, JSONObject sourceObj) throws IOException, JSONException {
        if (repository != null) {
            return (JSONArray) StringUtils.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                new EpgFetcher(sourceObj, repository, streamId)
            );
        }
        if (!"xtream".equalsIgnoreCase(sourceObj.optString("type", "xtream"))) {
            return new JSONArray();
        }
        // Goes through callPlayerApi, so listings are reused for ten minutes for each stream id.
        String json = callPlayerApi("get_short_epg", "&stream_id=" + StringUtils.urlEncode(streamId) + "&limit=4", sourceObj);
        JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            // An empty body, or one that is not a JSON object, yields an empty array too.
            return new JSONArray();
        }
        // A reply without epg_listings yields an empty array, not an error.
        JSONArray epgListings = data.optJSONArray("epg_listings");
        JSONArray programs = new JSONArray();
        if (epgListings != null) {
            for (int i = 0; i < epgListings.length(); i++) {
                JSONObject prog = epgListings.optJSONObject(i);
                if (prog != null) {
                    JSONObject program = new JSONObject();
                    String title = prog.optString("title", "");
                    if (title != null && !title.isEmpty()) {
                        try {
                            // Titles arrive Base64-encoded and are decoded as UTF-8; if decoding
                            // throws, the raw text is kept. The description below follows the same
                            // rule.
                            title = new String(Base64.decode(title, Base64.DEFAULT), StandardCharsets.UTF_8);
                        } catch (Exception ignored) {
                        }
                    } else {
                        title = "";
                    }

                    String description = prog.optString("description", "");
                    if (description != null && !description.isEmpty()) {
                        try {
                            description = new String(Base64.decode(description, Base64.DEFAULT), StandardCharsets.UTF_8);
                        } catch (Exception ignored) {
                        }
                    } else {
                        description = "";
                    }

                    program.put("title", title);
                    program.put("description", description);
                    program.put("start", prog.optString("start", ""));
                    program.put("end", prog.optString("end", ""));
                    programs.put(program);
                }
            }
        }

        return programs;
    }

    /**
     * Lets a caller store a playlist it has already fetched, for example through fetchPlaylist
     * with probing, so the next loadPlaylist can reuse it. A null or empty id is ignored because
     * ConcurrentHashMap rejects null keys.
     */
    public void cachePlaylist(String sourceId, Playlist playlist) {
        if (sourceId == null || sourceId.isEmpty()) {
            return;
        }
        playlistCache.put(sourceId, playlist);
    }

    /**
     * Builds the player_api.php URL from the source's server and encoded credentials, and returns
     * a cached body when it is younger than ten minutes. The key holds the source id, action and
     * raw extra parameters, e.g. "7:get_vod_info:&vod_id=42". Sources without an id share the
     * "default" prefix.
     */
    public String callPlayerApi(String action, String extraParams, JSONObject sourceObj) throws IOException {
        String sourceId = sourceObj.optString("id", "default");
        String cacheKey = sourceId + ":" + action + ":" + (extraParams == null ? "" : extraParams);

        CachedResponse cached;
        // The lock is held only for the lookup and the store, never during the network call. Two
        // threads that miss the same key may both fetch, and the later put wins.
        synchronized (responseCache) {
            cached = responseCache.get(cacheKey);
        }
        // An expired entry is not removed here; it is overwritten after the refetch below.
        if (cached != null && System.currentTimeMillis() - cached.createdAt < CACHE_TTL_MS) {
            return cached.body;
        }

        String serverUrl = StringUtils.normalizeServerUrl(sourceObj.optString("serverUrl"));
        String username = StringUtils.urlEncode(sourceObj.optString("username"));
        String password = StringUtils.urlEncode(sourceObj.optString("password"));
        String url = serverUrl + "/player_api.php?username=" + username + "&password=" + password + "&action=" + action + (extraParams == null ? "" : extraParams);

        // A failure propagates as IOException and nothing is cached, so the next call tries again.
        String body = fetchBody(url);

        synchronized (responseCache) {
            responseCache.put(cacheKey, new CachedResponse(body));
        }
        return body;
    }

    /**
     * Sends a request with a fixed User-Agent and returns the body decoded as UTF-8. A response
     * rejected by the first check, or one with no body, raises IOException carrying the value
     * shown in the message.
     */
    public String fetchBody(String url) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("User-Agent", "NovaTV/7.5 (AndroidTV)");
        Request request = requestBuilder.build();

        // try-with-resources closes the response on every path, including the throws from the size
        // checks.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("تعذر الاتصال بالخادم (رمز الاستجابة " + response.code() + ")");
            }

            // The 25 MiB cap is applied before the bytes are read and again on the byte array
            // itself; failing either check raises IOException.
            if (body.contentLength() > MAX_RESPONSE_SIZE_BYTES) {
                throw new IOException("حجم استجابة الخادم يتجاوز الحد المسموح به");
            }

            byte[] raw = body.bytes();
            if (raw.length > MAX_RESPONSE_SIZE_BYTES) {
                throw new IOException("حجم استجابة الخادم يتجاوز الحد المسموح به");
            }

            return new String(raw, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the source's playlist if it is younger than ten minutes. Otherwise it downloads and
     * parses the playlist without probing and replaces the map entry. A missing id becomes the
     * empty-string key, so such sources share one entry.
     */
    public Playlist loadPlaylist(JSONObject sourceObj) throws IOException {
        String sourceId = sourceObj.optString("id");
        Playlist cached = playlistCache.get(sourceId);
        if (cached != null && System.currentTimeMillis() - cached.loadedAt < CACHE_TTL_MS) {
            return cached;
        }
        Playlist playlist = fetchPlaylist(sourceObj.optString("m3uUrl"), false);
        playlistCache.put(sourceId, playlist);
        return playlist;
    }

    /**
     * Normalizes and checks the URL, downloads it, rejects HTML content types, and streams the
     * body through parseM3u; with validateProbe it then tests a few stream URLs. The codes 401,
     * 403, 404 and 410 raise PlaylistException as an invalid or expired link, and other failed
     * responses raise plain IOException.
     */
    public Playlist fetchPlaylist(String m3uUrl, boolean validateProbe) throws IOException {
        String normalizedUrl = StringUtils.normalizeUrl(m3uUrl);
        if (!StringUtils.isHttpUrl(normalizedUrl)) {
            throw new PlaylistException("رابط M3U غير صالح. تأكد من البدء بـ http:// أو https://", 0);
        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(normalizedUrl);
        requestBuilder.header("User-Agent", "NovaTV/7.5 (AndroidTV)");
        requestBuilder.header("Accept", "*/*");
        Request request = requestBuilder.build();

        Playlist playlist;
        try (Response response = httpClient.newCall(request).execute()) {
            int code = response.code();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                if (code == 401 || code == 403 || code == 404 || code == 410) {
                    throw new PlaylistException("رابط M3U غير صالح أو منتهي الصلاحية (رمز الاستجابة " + code + ")", 0);
                }
                throw new IOException("تعذر تحميل قائمة M3U من الخادم (رمز الاستجابة " + code + ")");
            }

            String contentType = response.header("Content-Type");
            String lowerContentType = (contentType == null ? "" : contentType).toLowerCase(Locale.US);
            // A text/html or application/xhtml content type fails before any parsing; a missing
            // header counts as empty and passes.
            if (lowerContentType.contains("text/html") || lowerContentType.contains("application/xhtml")) {
                throw new PlaylistException("الرابط المدخل يفتح صفحة ويب وليس ملف قائمة تشغيل M3U صالح", 0);
            }

            // This value is passed to parseM3u as the base for resolving relative stream lines.
            String baseUrl = response.request().url().toString();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(body.byteStream(), StandardCharsets.UTF_8),
                16384
            )) {
                // Parsing runs inside both resource blocks, so the body is read while the response
                // is still open.
                playlist = parseM3u(reader, baseUrl);
            }
        }
        // Probing starts only after the download response is closed, so no playlist connection is
        // held while probes run.
        if (validateProbe) {
            validatePlaylistPlayability(playlist);
        }
        return playlist;
    }

    /**
     * Picks up to two candidate URLs: live entries first, then the first movie, then the first
     * series, so a playlist with one live entry and some movies probes one of each. The check
     * passes as soon as one probe is answered with 200–399, 405 or 416, and it fails only when
     * every tested URL failed.
     */
    private void validatePlaylistPlayability(Playlist playlist) throws IOException {
        ArrayList<String> probeUrls = new ArrayList<>();
        ArrayList<JSONObject> live = playlist.liveStreams;
        ArrayList<JSONObject> series = playlist.seriesStreams;
        ArrayList<JSONObject> movies = playlist.movieStreams;
        if (!live.isEmpty()) {
            probeUrls.add(live.get(0).optString("streamUrl", ""));
            if (live.size() > 1) {
                probeUrls.add(live.get(1).optString("streamUrl", ""));
            }
        }
        if (probeUrls.size() < 2 && !movies.isEmpty()) {
            probeUrls.add(movies.get(0).optString("streamUrl", ""));
        }
        if (probeUrls.size() < 2 && !series.isEmpty()) {
            probeUrls.add(series.get(0).optString("streamUrl", ""));
        }
        // Empty only when all three lists are empty; candidates that are not HTTP URLs are kept
        // here and skipped in the loop.
        if (probeUrls.isEmpty()) {
            throw new PlaylistException("لم يتم العثور على روابط بث قابلة للتشغيل داخل قائمة M3U", 0);
        }

        int tested = 0;
        int failed = 0;
        String lastError = null;
        int lastCode = 0;

        for (String probeUrl : probeUrls) {
            if (!StringUtils.isHttpUrl(probeUrl)) {
                continue;
            }
            tested++;

            Request.Builder probeBuilder = new Request.Builder();
            probeBuilder.url(probeUrl);
            probeBuilder.header("User-Agent", "NovaTV/7.5 (AndroidTV)");
            probeBuilder.header("Accept", "*/*");
            // Asks only for the first 512 bytes. 405 and 416 are accepted alongside 2xx and 3xx,
            // since either answer still came from a server at that URL.
            probeBuilder.header("Range", "bytes=0-511");
            Request probe = probeBuilder.build();

            int code;
            try (Response resp = probeClient.newCall(probe).execute()) {
                code = resp.code();
                if ((code >= 200 && code < 400) || code == 405 || code == 416) {
                    return;
                }
                failed++;
                lastCode = code;
                lastError = "رمز الاستجابة " + code;
            } catch (SocketTimeoutException e) {
                // A timed-out probe does not count as a failure.
                return;
            } catch (IOException e) {
                failed++;
                lastError = e.getMessage() == null ? "تعذر الاتصال بخادم البث" : e.getMessage();
            }
        }

        // When no candidate was an HTTP URL, tested stays 0 and the method returns without error.
        // An IOException does not reset lastCode, so an earlier 401, 403, 404 or 410 can still
        // pick the expired wording.
        if (tested > 0 && failed >= tested) {
            if (lastCode == 401 || lastCode == 403 || lastCode == 404 || lastCode == 410) {
                throw new PlaylistException("روابط البث داخل ملف M3U لا تعمل أو الاشتراك منتهي (" + lastError + ")", 0);
            }
            throw new PlaylistException("تعذر التحقق من عمل روابط البث في قائمة M3U (" + lastError + ")", 0);
        }
    }

    /**
     * Reads line by line, remembering #EXTINF attributes and #EXTGRP groups until the next URL
     * line, which becomes one item. Each item is classed as series, movie or live from its URL and
     * group text, gets the id m3u_N in order of appearance, and its group is recorded as a
     * category. Throws PlaylistException for HTML in the first five non-blank lines or when no
     * item is produced.
     */
    public static Playlist parseM3u(BufferedReader reader, String baseUrl) throws IOException {
        Playlist playlist = new Playlist();
        long totalBytes = 0L;
        int lineCount = 0;
        boolean foundM3uHeader = false;
        int streamCount = 0;
        String currentTitle = "";
        String currentLogo = "";
        String currentEpgId = "";
        String currentGroup = "عام";
        LinkedHashMap<String, String> liveCategories = new LinkedHashMap<>();
        LinkedHashMap<String, String> movieCategories = new LinkedHashMap<>();
        LinkedHashMap<String, String> seriesCategories = new LinkedHashMap<>();

        while (true) {
            String line = reader.readLine();
            if (line == null) {
                break;
            }
            // Once the count passes the cap, the rest of the file is dropped and what was parsed
            // so far is kept.
            totalBytes += line.length() + 1L;
            if (totalBytes > MAX_M3U_SIZE_BYTES) {
                break;
            }
            // lineCount stays 0 until the first non-blank line, so a leading BOM is stripped from
            // any line before content starts; trim alone would not remove it.
            if (lineCount == 0 && !line.isEmpty() && line.charAt(0) == '\ufeff') {
                line = line.substring(1);
            }

            String raw = line.trim();
            if (raw.isEmpty()) {
                continue;
            }

            lineCount++;
            // Only the first five non-blank lines are checked for HTML markers.
            if (lineCount <= 5) {
                String lower = raw.toLowerCase(Locale.US);
                if (lower.startsWith("<!doctype html") || lower.startsWith("<html") || lower.startsWith("<head") || lower.startsWith("<body")) {
                    throw new PlaylistException("الرابط لا يحتوي على قائمة M3U صالحة (تم استلام صفحة HTML)", 0);
                }
            }

            // The header is only noted: files without it still parse, and it only changes the
            // message when the result is empty.
            if (raw.startsWith("#EXTM3U")) {
                foundM3uHeader = true;
                continue;
            }

            // #EXTGRP sets the group for the next entry, but a later #EXTINF resets the group to
            // the default, so it only sticks when it comes after #EXTINF.
            if (raw.startsWith("#EXTGRP:")) {
                String groupTitle = raw.substring(8).trim();
                if (!groupTitle.isEmpty()) {
                    currentGroup = groupTitle;
                }
                continue;
            }

            if (raw.startsWith("#EXTINF")) {
                Matcher attrMatcher = attributePattern.matcher(raw);
                // Resetting here keeps the attributes of one entry from leaking into the next.
                currentTitle = "";
                currentLogo = "";
                currentEpgId = "";
                currentGroup = "عام";
                while (attrMatcher.find()) {
                    String key = attrMatcher.group(1).toLowerCase(Locale.US);
                    String value = attrMatcher.group(2) == null
                        ? (attrMatcher.group(3) == null ? "" : attrMatcher.group(3).trim())
                        : attrMatcher.group(2).trim();
                    if ("tvg-logo".equals(key)) {
                        currentLogo = value;
                    } else if ("group-title".equals(key) && !value.isEmpty()) {
                        currentGroup = value;
                    } else if ("tvg-id".equals(key)) {
                        currentEpgId = value;
                    } else if ("tvg-name".equals(key) && currentTitle.isEmpty()) {
                        currentTitle = value;
                    }
                }

                // The display name is the text after the last comma, so #EXTINF:-1
                // tvg-name="A",News HD gives "News HD"; with nothing after the comma, tvg-name
                // stays.
                int commaIndex = raw.lastIndexOf(',');
                if (commaIndex >= 0 && commaIndex + 1 < raw.length()) {
                    String possibleTitle = raw.substring(commaIndex + 1).trim();
                    if (!possibleTitle.isEmpty()) {
                        currentTitle = possibleTitle;
                    }
                }
                continue;
            }

            // An HLS variant line gives a fallback title only when none has been set.
            if (raw.startsWith("#EXT-X-STREAM-INF")) {
                if (currentTitle.isEmpty()) {
                    currentTitle = "بث مباشر (HLS)";
                }
                continue;
            }

            if (raw.startsWith("#")) {
                continue;
            }

            // Every line that is not a comment is a stream candidate.
            String streamUrl = StringUtils.normalizeUrl(raw);
            if (streamUrl.isEmpty()) {
                streamUrl = "";
            } else {
                String lowerStreamUrl = streamUrl.toLowerCase(Locale.US);
                if (!lowerStreamUrl.startsWith("http://")
                    && !lowerStreamUrl.startsWith("https://")
                    && !baseUrl.isEmpty()
                    && !streamUrl.contains(":")) {
                    try {
                        streamUrl = StringUtils.normalizeUrl(new URL(new URL(baseUrl), streamUrl).toString());
                    } catch (Exception ignored) {
                    }
                }
            }

            // Skipped lines do not consume the pending title, so it carries over to the next valid
            // URL.
            if (!StringUtils.isHttpUrl(streamUrl)) {
                continue;
            }

            streamCount++;
            String lowerStreamUrl = streamUrl.toLowerCase(Locale.US);
            String lowerGroup = currentGroup.toLowerCase(Locale.US);
            String type;
            // Series is tested before movie, so a /movie/ URL in a "series" group becomes series;
            // live is anything that matches neither.
            if (lowerStreamUrl.contains("/series/")
                || lowerGroup.contains("series")
                || lowerGroup.contains("مسلسلات")) {
                type = "series";
            } else if (lowerStreamUrl.contains("/movie/")
                || lowerStreamUrl.endsWith(".mp4")
                || lowerStreamUrl.endsWith(".mkv")
                || lowerStreamUrl.endsWith(".avi")
                || lowerGroup.contains("movie")
                || lowerGroup.contains("vod")
                || lowerGroup.contains("أفلام")
                || lowerGroup.contains("افلام")) {
                type = "movie";
            } else {
                type = "live";
            }

            // The same group name always maps to the same id within a type, e.g. live_grp_12345.
            // Math.abs of Integer.MIN_VALUE stays negative, so such a hash gives an id containing
            // a minus sign.
            String categoryId = type + "_grp_" + Math.abs(currentGroup.hashCode());

            try {
                JSONObject item = new JSONObject();
                item.put("id", "m3u_" + streamCount);
                item.put("type", type);
                item.put("title", currentTitle.isEmpty() ? "قناة " + streamCount : currentTitle);
                item.put("poster", currentLogo);
                item.put("categoryId", categoryId);
                item.put("categoryName", currentGroup);
                item.put("epgId", currentEpgId);
                // added holds the item's 1-based position among accepted streams.
                item.put("added", streamCount);
                item.put("streamUrl", streamUrl);

                if ("movie".equals(type)) {
                    // LinkedHashMap keeps first-seen order and one entry per id, so categories
                    // follow file order without duplicates.
                    movieCategories.put(categoryId, currentGroup);
                    playlist.movieStreams.add(item);
                } else if ("series".equals(type)) {
                    seriesCategories.put(categoryId, currentGroup);
                    playlist.seriesStreams.add(item);
                } else {
                    liveCategories.put(categoryId, currentGroup);
                    playlist.liveStreams.add(item);
                }
            } catch (JSONException ignored) {
            }

            // Only the title is cleared: logo, EPG id and group stay until the next #EXTINF, so
            // consecutive bare URLs reuse them.
            currentTitle = "";
        }

        addCategoryEntries(liveCategories, playlist.liveCategories);
        addCategoryEntries(movieCategories, playlist.movieCategories);
        addCategoryEntries(seriesCategories, playlist.seriesCategories);

        int totalChannels = playlist.liveStreams.size() + playlist.movieStreams.size() + playlist.seriesStreams.size();
        // An empty result is an error, so loadPlaylist never caches a playlist without streams.
        if (totalChannels == 0) {
            String message = foundM3uHeader
                ? "قائمة M3U فارغة ولا تحتوي على قنوات أو روابط بث صالحة"
                : "الملف ليس قائمة تشغيل M3U صالحة ولا يحتوي على روابط بث";
            throw new PlaylistException(message, 0);
        }

        return playlist;
    }

    /**
     * Turns id-to-name pairs into objects with id and name in map order, appended after any
     * entries already in target.
     */
    public static void addCategoryEntries(LinkedHashMap<String, String> source, List<JSONObject> target) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            try {
                JSONObject category = new JSONObject();
                category.put("id", entry.getKey());
                category.put("name", entry.getValue());
                target.add(category);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Blank or malformed replies, including a JSON object such as an error reply, become an empty
     * array, so the list methods return nothing instead of failing.
     */
    public static JSONArray parseJsonArray(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Text shorter than four characters cannot hold a year and returns empty; otherwise the first
     * match wins, so "1999-2005" gives 1999.
     */
    public static String extractYear(String dateStr) {
        if (dateStr == null || dateStr.length() < 4) {
            return "";
        }
        Matcher matcher = yearPattern.matcher(dateStr);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Accepts whatever Double.parseDouble does after trimming, so " 7.5 " gives 7.5 and "N/A"
     * gives 0.0.
     */
    public static double parseDoubleOrZero(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Decimal text such as "1.5" is not accepted and gives 0.
     */
    public static long parseLongOrZero(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Checks credentials against player_api.php with no action and returns status, expDate,
     * activeCons, maxConnections and isTrial. Rejections surface as PlaylistException with a
     * user-facing message. Every other exception is rethrown unchanged through sneakyThrow, so
     * callers can get a checked IOException even though none is declared.
     */
    public JSONObject authenticate(String serverUrl, String username, String password) {
        try {
            String normalizedServer = StringUtils.normalizeServerUrl(serverUrl);
            if (!StringUtils.isHttpUrl(normalizedServer)) {
                throw new PlaylistException("عنوان الخادم غير صالح. استخدم http:// أو https://", 0);
            }
            String url = normalizedServer
                + "/player_api.php?username="
                + StringUtils.urlEncode(username)
                + "&password="
                + StringUtils.urlEncode(password);
            String json = fetchBody(url);
            long now = System.currentTimeMillis();
            // now is taken right after the reply arrives, so the expiry check below compares
            // against the time of the answer.
            if (json.trim().isEmpty()) {
                throw new PlaylistException("استجابة غير صالحة من خادم الاشتراك", 0);
            }
            JSONObject root;
            try {
                root = new JSONObject(json);
            } catch (JSONException e) {
                throw new PlaylistException("بيانات الخادم غير صالحة أو لا يدعم Xtream Codes", 0);
            }

            JSONObject userInfo = root.optJSONObject("user_info");
            // auth must read as 1 through optInt. When it does not, the server's own message is
            // shown if present, otherwise a fixed login-failure text.
            if (userInfo == null || userInfo.optInt("auth", 0) != 1) {
                String message = userInfo == null ? "" : userInfo.optString("message", "");
                throw new PlaylistException(
                    message.isEmpty()
                        ? "فشل تسجيل الدخول: تحقق من اسم المستخدم وكلمة المرور"
                        : message,
                    0
                );
            }

            // A missing status counts as Active, and it is compared case-insensitively, so
            // "Expired" is rejected like "expired".
            String status = userInfo.optString("status", "Active").trim();
            String normalized = status.toLowerCase(Locale.US);
            if ("expired".equals(normalized)
                || "disabled".equals(normalized)
                || "banned".equals(normalized)
                || "inactive".equals(normalized)) {
                throw new PlaylistException(
                    "انتهت صلاحية الاشتراك أو تم إيقافه ("
                        + status
                        + "). يرجى إدخال اشتراك ساري.",
                    0
                );
            }

            String expDateStr = userInfo.optString("exp_date", "").trim();
            // exp_date is read as seconds since the epoch. Empty, "null" or non-numeric values
            // mean no expiry; 1700000000 becomes 1700000000000 ms and is compared with now.
            if (!expDateStr.isEmpty() && !"null".equalsIgnoreCase(expDateStr)) {
                long expTimestamp = parseLongOrZero(expDateStr);
                if (expTimestamp > 0L) {
                    long expMs = expTimestamp * 1000L;
                    if (expMs < now) {
                        throw new PlaylistException(
                            "انتهت صلاحية الاشتراك. يرجى تجديده أو إدخال بيانات اشتراك جديدة.",
                            0
                        );
                    }
                }
            }

            JSONObject out = new JSONObject();
            out.put("status", status.isEmpty() ? "Active" : status);
            out.put("expDate", expDateStr);
            out.put("activeCons", userInfo.optString("active_cons", "0"));
            out.put("maxConnections", userInfo.optString("max_connections", "1"));
            // isTrial is true only when is_trial reads as the exact string "1".
            out.put("isTrial", "1".equals(userInfo.optString("is_trial", "0")));
            return out;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
