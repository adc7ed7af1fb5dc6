/*
 * Lets the cinema web page ask for native work, and sends the results back as JSON. Each request
 * arrives through call and goes to a pool of six threads. There, handleCommand checks that the
 * device is activated and then dispatches on the action name to the profile store, catalog, search
 * engine, player, device info or host activity. Player work is posted to the player's handler and
 * UI or activity work to the main-thread handler, so most actions answer before that work has run.
 * resolveCallback and pushEvent deliver results and events by running a script against
 * window.AdeemNative in the web view.
 */
package io.deem.cinema;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountService;
import unnamed.ActivityHost;
import unnamed.CallTask;
import unnamed.CallbackTask;
import unnamed.CatalogRepository;
import unnamed.CinemaWebView;
import unnamed.ClearCacheTask;
import unnamed.DeviceInfo;
import unnamed.Failures;
import unnamed.HostAction;
import unnamed.IoDispatcher;
import unnamed.IoErrors;
import unnamed.IptvCatalog;
import unnamed.ItemComparator;
import unnamed.KeyboardTask;
import unnamed.MediaTask;
import unnamed.MuteTask;
import unnamed.PlayTask;
import unnamed.PlayerController;
import unnamed.PlaylistException;
import unnamed.PosterImageCache;
import unnamed.PosterPrefetchTask;
import unnamed.ProfileStore;
import unnamed.ProgressListener;
import unnamed.SearchEngine;
import unnamed.SeekTask;
import unnamed.StreamFetchJob;
import unnamed.StringUtils;
import unnamed.TaskRunnable;
import unnamed.WebViewAction;

/** جسر بين الكود الأصلي وصفحة الواجهة. */
public class Bridge {

    /**
     * Volatile because attachWebView can swap it while pool threads and the main thread read it.
     * Every use copies it into a local first, so the null check and the later use see the same
     * instance.
     */
    public volatile CinemaWebView mWebView;
    public final ProfileStore mProfileStore;
    public final IptvCatalog mCatalog;
    public final AccountService mAccountService;
    public final SearchEngine mSearchEngine;
    public final PlayerController mPlayer;
    public final DeviceInfo mDeviceInfo;
    public final ActivityHost mActivity;
    /**
     * Bound to the main looper, so activity and UI work queued from pool threads runs on the main
     * thread.
     */
    public final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fixed at six workers; requests beyond that wait in the executor's queue.
     */
    public final ExecutorService mExecutor = Executors.newFixedThreadPool(6);

    /**
     * Stays null until setPosterImageCache is called; clearTemporaryCache and prefetchPosters both
     * check for null before using it.
     */
    public volatile PosterImageCache posterImageCache;

    public Bridge(CinemaWebView webView, ProfileStore profileStore, IptvCatalog catalog,
                  AccountService accountService, SearchEngine searchEngine,
                  PlayerController player, DeviceInfo deviceInfo, ActivityHost activity) {
        mWebView = webView;
        mProfileStore = profileStore;
        mCatalog = catalog;
        mAccountService = accountService;
        mSearchEngine = searchEngine;
        mPlayer = player;
        mDeviceInfo = deviceInfo;
        mActivity = activity;
    }

    public void attachWebView(CinemaWebView webView) { mWebView = webView; }

    public void setPosterImageCache(PosterImageCache cache) { posterImageCache = cache; }

    /**
     * Bumps the search generation counter before interrupting the pool. shutdownNow also drops
     * queued calls, and any later execute from call is rejected by the executor.
     */
    public void shutdown() {
        mSearchEngine.generation.incrementAndGet();
        mExecutor.shutdownNow();
    }

    @JavascriptInterface
    public void call(String actionId, String identifier, String payloadJson) {
        // A request without an action or identifier is dropped without any callback. payloadJson
        // may be null and is passed on unchanged.
        if (actionId == null || identifier == null) {
            return;
        }
        CallTask task = new CallTask(this, payloadJson, identifier, actionId);
        mExecutor.execute(task);
    }

    /**
     * Runs on a pool thread and returns the JSON value for the action, or lets a checked or
     * runtime exception propagate to its caller. The activation check comes before the switch, so
     * an unactivated device gets a SecurityException even for ready and boot.
     */
    public static Object handleCommand(Bridge bridge, String actionId, JSONObject payload)
            throws IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        ActivityHost host = bridge.mActivity;
        // The host is cast to CinemaActivity, so any other ActivityHost implementation fails here
        // with a ClassCastException.
        if (host == null || !((CinemaActivity) host).isDeviceActivated()) {
            throw new SecurityException("يلزم تفعيل الجهاز");
        }
        switch (actionId) {
            case "ready":
                if (bridge.mActivity != null) {
                    // The host action is only posted when an activity exists, but the ready reply
                    // is returned either way.
                    bridge.mMainHandler.post(new HostAction(bridge, 0));
                }
                return new JSONObject().put("ready", true);
            case "boot":
                return restorePayload(bridge);
            case "clearTemporaryCache": {
                PosterImageCache cache = bridge.posterImageCache;
                CinemaWebView webView = bridge.mWebView;
                if (cache == null || webView == null) {
                    Failures.illegalState("التخزين المؤقت غير جاهز");
                    return null;
                }
                // Poster files are deleted on this pool thread before the web view step is posted.
                // A later timeout does not restore them.
                long deletedPosterBytes = cache.deleteAll();
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference<Throwable> failure = new AtomicReference<>();
                // The web view part runs on the main thread. It reports back through the shared
                // failure reference and by counting down the latch.
                bridge.mMainHandler.post(new ClearCacheTask(webView, failure, latch));
                // Waits at most 8 seconds. A timeout and a recorded failure both end in the same
                // error, although the poster bytes were already deleted.
                if (!latch.await(8, TimeUnit.SECONDS)
                        || failure.get() != null) {
                    IoErrors.failed("تعذر إكمال مسح ذاكرة الواجهة");
                    return null;
                }
                return new JSONObject().put("ok", true)
                        .put("deletedPosterBytes", deletedPosterBytes);
            }
            case "profiles": {
                JSONObject result = new JSONObject();
                result.put("profiles", bridge.mProfileStore.getProfilesForDisplay());
                result.put("activeProfileId", bridge.mProfileStore.getActiveProfileId());
                return result;
            }
            case "connect": {
                // Only "m3u" (any case) takes the M3U path; every other mode value, including an
                // unknown one, falls through to the Xtream account.
                String mode = payload.optString("mode", "xtream");
                // A fresh listener built around this bridge is passed to the account call for this
                // one request.
                ProgressListener progressListener = new ProgressListener(bridge);
                if ("m3u".equalsIgnoreCase(mode)) {
                    return bridge.mAccountService.addM3uAccount(payload.optString("name", ""),
                            payload.optString("m3uUrl", ""), progressListener);
                }
                return bridge.mAccountService.addXtreamAccount(payload.optString("name", ""),
                        payload.optString("serverUrl", ""), payload.optString("username", ""),
                        payload.optString("password", ""), progressListener);
            }
            case "verifyAndLoadActive":
                return bridge.mAccountService.validateActiveAccount(new ProgressListener(bridge));
            case "refreshCatalog":
                return bridge.mAccountService.updateActiveAccount(new ProgressListener(bridge));
            case "items": {
                JSONObject profile = bridge.requireActiveProfile();
                String type = payload.optString("type", "live");
                String categoryId = payload.optString("categoryId", "all");
                String sort = payload.optString("sort", "default");
                int offset = payload.optInt("offset", 0);
                // The page size is clamped to 10..120: a request for 5 gives 10, 500 gives 120,
                // and a missing value gives 40. The offset is clamped later, and only on the
                // in-memory path.
                int limit = Math.min(120, Math.max(10, payload.optInt("limit", 40)));
                // The preferred live format is read from the saved player settings once per
                // request and defaults to ts.
                String preferredLiveFormat = bridge.mProfileStore.getPlayerSettings()
                        .optString("liveStreamFormat", "ts");
                IptvCatalog catalog = bridge.mCatalog;
                CatalogRepository repository = catalog.repository;
                // When the catalog has a repository, filtering, sorting and paging are done by
                // StreamFetchJob inside the IO dispatcher context, and its result is cast to
                // JSONObject. Otherwise the whole list is built in memory below.
                if (repository != null) {
                    return (JSONObject) StringUtils.runBlocking(
                            IoDispatcher.INSTANCE,
                            new StreamFetchJob(
                                    offset, limit, repository, type,
                                    categoryId, sort, preferredLiveFormat, profile));
                }
                // The fallback path loads every matching stream before sorting and slicing, so its
                // cost grows with the full category size.
                ArrayList allItems = catalog.listStreams(profile, type, categoryId, preferredLiveFormat);
                // recent, rating and az (any case) pick comparator modes 0, 1 and 2. "default" or
                // any other value keeps the order listStreams returned.
                if ("recent".equalsIgnoreCase(sort)) {
                    Collections.sort(allItems, new ItemComparator(0));
                } else if ("rating".equalsIgnoreCase(sort)) {
                    Collections.sort(allItems, new ItemComparator(1));
                } else if ("az".equalsIgnoreCase(sort)) {
                    Collections.sort(allItems, new ItemComparator(2));
                }
                int total = allItems.size();
                // The offset is clamped into 0..total. With total 50, an offset of 60 becomes 50
                // and yields an empty page with hasMore false; an offset of -5 becomes 0.
                int safeOffset = Math.max(0, Math.min(offset, total));
                // With total 100 and limit 40, offset 40 gives end 80 and hasMore true, while
                // offset 80 gives end 100 and hasMore false.
                int end = Math.min(total, safeOffset + Math.max(1, limit));
                JSONArray items = new JSONArray();
                for (int index = safeOffset; index < end; index++) {
                    items.put(allItems.get(index));
                }
                JSONObject result = new JSONObject();
                result.put("items", items);
                result.put("total", total);
                // The reply carries the clamped offset, so the page continues from the position
                // actually used.
                result.put("offset", safeOffset);
                result.put("hasMore", end < total);
                return result;
            }
            case "episodes": {
                JSONObject profile = bridge.requireActiveProfile();
                return bridge.mCatalog.getSeriesInfo(payload.optString("id", ""), profile);
            }
            case "movie": {
                JSONObject profile = bridge.requireActiveProfile();
                return bridge.mCatalog.getMovieInfo(payload.optString("id", ""), profile);
            }
            case "epg": {
                JSONObject profile = bridge.requireActiveProfile();
                return bridge.mCatalog.getShortEpg(payload.optString("id", ""), profile);
            }
            case "globalSearch": {
                JSONObject profile = bridge.requireActiveProfile();
                String query = payload.optString("query", "");
                String filter = payload.optString("filter", "all");
                int offset = payload.optInt("offset", 0);
                // Search pages are clamped to 10..80 results and default to 30.
                int limit = Math.min(80, Math.max(10, payload.optInt("limit", 30)));
                String preferredLiveFormat = bridge.mProfileStore.getPlayerSettings()
                        .optString("liveStreamFormat", "ts");
                return bridge.mSearchEngine.search(profile, query, filter, offset, limit, preferredLiveFormat);
            }
            case "categories": {
                JSONObject profile = bridge.requireActiveProfile();
                String type = payload.optString("type", "live");
                return bridge.mCatalog.listCategories(type, profile);
            }
            case "favorites":
                // Unlike toggleFavorite, this reads with whatever the active profile id is and
                // does not call requireActiveProfile.
                return bridge.mProfileStore.loadFavorites(bridge.mProfileStore.getActiveProfileId());
            case "toggleFavorite": {
                String profileId = bridge.requireActiveProfile().optString("id");
                // A missing item reaches toggleFavorite as null.
                JSONObject item = payload.optJSONObject("item");
                boolean added = bridge.mProfileStore.toggleFavorite(profileId, item);
                JSONObject result = new JSONObject();
                result.put("added", added);
                result.put("favorites", bridge.mProfileStore.loadFavorites(profileId));
                return result;
            }
            case "history":
                return bridge.mProfileStore.loadHistory(bridge.mProfileStore.getActiveProfileId());
            case "removeHistory": {
                String profileId = bridge.mProfileStore.getActiveProfileId();
                ProfileStore store = bridge.mProfileStore;
                String id = payload.optString("id", "");
                String type = payload.optString("type", "");
                // Locking the store keeps the load, filter and rewrite from interleaving with
                // saveSettings, which locks the same object.
                synchronized (store) {
                    // The id cannot be null here because optString falls back to an empty string.
                    // With no active profile nothing is written, yet the history is still reloaded
                    // below.
                    if (profileId != null && !profileId.isEmpty() && id != null) {
                        JSONArray history = store.loadHistory(profileId);
                        JSONArray kept = new JSONArray();
                        for (int index = 0; index < history.length(); index++) {
                            // Positions that do not hold a JSON object yield null and are left out
                            // of the rewritten list.
                            JSONObject entry = history.optJSONObject(index);
                            // يُحذف العنصر المطابق للمعرف، وللنوع أيضاً إن حُدد.
                            if (entry != null && (!id.equals(entry.optString("id"))
                                    || type != null && !type.isEmpty() && !type.equals(entry.optString("type")))) {
                                // For id "7" and type "movie", an entry {id 7, type series} is
                                // kept and {id 7, type movie} is dropped. With an empty type, both
                                // are dropped.
                                kept.put(entry);
                            }
                        }
                        // The kept list is encrypted with the store's encodeVault and saved under
                        // "hist_" plus the profile id. apply commits to memory at once and writes
                        // to disk in the background.
                        store.getPreferences().edit()
                                .putString("hist_" + profileId, store.encodeVault(kept.toString()))
                                .apply();
                    }
                }
                return bridge.mProfileStore.loadHistory(profileId);
            }
            case "catalogCounts": {
                JSONObject profile = bridge.requireActiveProfile();
                return new JSONObject().put("profileId", profile.optString("id"))
                        .put("counts", bridge.mCatalog.getCategoryCounts(profile));
            }
            case "silentSync":
                return bridge.mAccountService.reloadActiveAccount();
            case "getSettings":
                return bridge.mProfileStore.getPlayerSettings();
            case "networkStatus":
                return bridge.mDeviceInfo.networkStatus();
            case "saveSettings": {
                ProfileStore store = bridge.mProfileStore;
                JSONObject settings;
                synchronized (store) {
                    // The current settings object is modified in place. Only keys present in the
                    // payload change, and every other stored value survives.
                    settings = store.getPlayerSettings();

                    try {
                        if (payload.has("playerBufferMb")) {
                            // The buffer is clamped to 8..64 MB: 100 becomes 64 and 2 becomes 8.
                            // 32 is used only if the key exists but is not an integer.
                            settings.put("playerBufferMb",
                                    Math.max(8, Math.min(64, payload.optInt("playerBufferMb", 32))));
                        }

                        if (payload.has("networkCacheMs")) {
                            // The network cache is clamped to 300..10000 ms, so 50 becomes 300 and
                            // 20000 becomes 10000.
                            settings.put("networkCacheMs",
                                    Math.max(300, Math.min(10000, payload.optInt("networkCacheMs", 1500))));
                        }

                        if (payload.has("autoNextEpisode")) {
                            settings.put("autoNextEpisode",
                                    payload.optBoolean("autoNextEpisode", true));
                        }

                        if (payload.has("liveStreamFormat")) {
                            // Only the exact string "m3u8" is kept; any other value, including a
                            // differently cased one, is stored as ts.
                            settings.put("liveStreamFormat",
                                    "m3u8".equals(payload.optString("liveStreamFormat", "ts")) ? "m3u8" : "ts");
                        }

                        if (payload.has("aspectRatio")) {
                            // The aspect ratio is stored as given, defaulting to fit.
                            settings.put("aspectRatio", payload.optString("aspectRatio", "fit"));
                        }

                        if (payload.has("deviceMode")) {
                            // Only phone and tv are accepted; anything else is stored as auto.
                            String dm = payload.optString("deviceMode", "");
                            settings.put("deviceMode",
                                    "phone".equals(dm) || "tv".equals(dm) ? dm : "auto");
                        }
                    } catch (JSONException error) { /* ignore */ }

                    // deviceModeOverride is rewritten on every save from the merged deviceMode,
                    // even when this payload had no deviceMode. If none was ever stored, it
                    // becomes auto.
                    try {
                        settings.put("deviceModeOverride", settings.optString("deviceMode", "auto"));
                    } catch (JSONException error) { /* ignore */ }


                    // The whole merged object is written back under player_settings while the
                    // store lock is still held.
                    store.getPreferences()
                            .edit()
                            .putString("player_settings", settings.toString())
                            .apply();
                }

                // Read from the merged settings, so the host is told about the device mode on
                // every save where a mode is stored, not only when it changed.
                String newDeviceMode = settings.optString("deviceMode", "");
                if (bridge.mActivity != null && !newDeviceMode.isEmpty()) {
                    bridge.mMainHandler.post(new TaskRunnable(bridge, 4, newDeviceMode));
                }

                return settings;
            }
            case "prefetchPosters": {
                PosterImageCache cache = bridge.posterImageCache;
                if (cache != null) {
                    // Keeps at most 16 trimmed, non-blank URLs, scanning in order and stopping
                    // once 16 are collected. Blank entries do not count toward the limit.
                    JSONArray arr = payload.optJSONArray("urls");
                    boolean isLive  = payload.optBoolean("isLive", false);
                    if (arr != null && arr.length() > 0) {
                        ArrayList<String> urls = new ArrayList<>(Math.min(arr.length(), 16));
                        for (int i = 0; i < arr.length() && urls.size() < 16; i++) {
                            String u = arr.optString(i, "").trim();
                            if (!u.isEmpty()) urls.add(u);
                        }
                        if (!urls.isEmpty()) {
                            // The tag and the cache-key prefix both follow isLive: live and L for
                            // live posters, vod and V otherwise.
                            String tag = isLive ? "live" : "vod";
                            for (String url : urls) {
                                // A URL is skipped when its key is already in the memory cache or
                                // a matching .webp file exists in the cache directory. Only misses
                                // start a download.
                                String key = PosterImageCache.cacheKey(url, isLive ? "L" : "V");
                                if (cache.memoryCache.get(key) == null
                                        && !new File(cache.directory, key.concat(".webp")).exists()) {
                                    // Downloads are launched in the cache's own scope and are not
                                    // awaited. The reply says queued even when nothing was
                                    // launched or the cache was null.
                                    BuildersKt.launch(cache.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                            new PosterPrefetchTask(cache, url, tag));
                                }
                            }
                        }
                    }
                }
                return new JSONObject().put("queued", true);
            }
            case "play": {
                // The id and the profile are read with two separate store calls. The id is
                // captured now and handed to PlayTask.
                String profileId = bridge.mProfileStore.getActiveProfileId();
                JSONObject profile = bridge.mProfileStore.getActiveProfile();
                if (profile == null) {
                    Failures.illegalState("لا يوجد اشتراك نشط");
                    return null;
                }
                // Only Xtream profiles get their stream URL rebuilt from the stored credentials.
                // Other profile types play the streamUrl the page sent.
                if ("xtream".equalsIgnoreCase(profile.optString("type"))) {
                    String type = payload.optString("type", "live");
                    String streamId = payload.optString("id", "");
                    if (streamId.isEmpty()) {
                        Failures.invalidArgument("معرف المحتوى غير صالح");
                        return null;
                    }
                    // The extension is chosen in order: containerExt, then the text after the last
                    // dot of the streamUrl's last path segment, then mp4 if the result is not 1 to
                    // 12 letters or digits. For example, ".../film.mkv" gives mkv, while a last
                    // segment with no dot gives mp4.
                    String extension = payload.optString("containerExt", "");
                    if (extension.isEmpty()) {
                        Uri uri = Uri.parse(payload.optString("streamUrl", ""));
                        String path = uri.getLastPathSegment();
                        if (path != null && path.contains(".")) {
                            extension = path.substring(path.lastIndexOf('.') + 1);
                        }
                    }
                    if (!extension.matches("[A-Za-z0-9]{1,12}")) extension = "mp4";
                    // episode maps to the series path, movie to movie, and every other type to
                    // live.
                    String pathType = "episode".equals(type)
                            ? "series"
                            : ("movie".equals(type) ? "movie" : "live");
                    // Live streams ignore the extension worked out above and use the saved
                    // liveStreamFormat, which defaults to ts.
                    if ("live".equals(pathType)) {
                        extension = bridge.mProfileStore.getPlayerSettings()
                                .optString("liveStreamFormat", "ts");
                    }
                    String serverUrl = StringUtils.normalizeServerUrl(profile.optString("serverUrl"));
                    String streamUrl = serverUrl + "/" + pathType + "/"
                            + StringUtils.urlEncode(profile.optString("username")) + "/"
                            + StringUtils.urlEncode(profile.optString("password"))
                            + "/" + StringUtils.urlEncode(streamId) + "." + extension;
                    // The payload is updated in place, so PlayTask sees the rebuilt URL and
                    // extension.
                    payload.put("streamUrl", streamUrl);
                    payload.put("containerExt", extension);
                }
                PlayerController player = bridge.mPlayer;
                // Playback starts on the player's handler; started is returned before it actually
                // begins.
                player.mainHandler.post(new PlayTask(player, payload, profileId));
                return new JSONObject().put("started", true);
            }
            case "playPause":
                // Called directly on the pool thread, unlike the other player actions, which are
                // posted to the player's handler.
                bridge.mPlayer.togglePlayPause();
                return new JSONObject().put("ok", true);
            case "seekBy": {
                PlayerController player = bridge.mPlayer;
                // Both seeks go through SeekTask and differ only in the value key and the last
                // argument. A missing value becomes 0.
                player.mainHandler.post(new SeekTask(player, payload.optLong("deltaMs", 0), 1));
                return new JSONObject().put("ok", true);
            }
            case "seek": {
                PlayerController player = bridge.mPlayer;
                player.mainHandler.post(new SeekTask(player, payload.optLong("positionMs", 0), 0));
                return new JSONObject().put("ok", true);
            }
            case "stop": {
                PlayerController player = bridge.mPlayer;
                // This action blocks on a latch, so it refuses to run on the main looper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Failures.illegalState("Background thread required");
                    return null;
                }
                CountDownLatch latch = new CountDownLatch(1);
                // The latch goes into the callback handed to the player task, and the wait ends
                // when that callback counts it down.
                CallbackTask onStopped = new CallbackTask(15, latch);
                player.mainHandler.post(new TaskRunnable(player, 9, onStopped));
                // After at most 8 seconds without the callback, the request fails. On success, the
                // history is reloaded so the page gets what the stop just saved.
                if (!latch.await(8, TimeUnit.SECONDS)) {
                    IoErrors.failed("تعذر إكمال حفظ موضع المشاهدة");
                    return null;
                }
                String profileId = bridge.mProfileStore.getActiveProfileId();
                return new JSONObject().put("stopped", true)
                        .put("history", bridge.mProfileStore.loadHistory(profileId));
            }
            case "quit": {
                PlayerController player = bridge.mPlayer;
                // Unlike stop, quit posts the player task with no callback and does not wait
                // before asking the host to act.
                player.mainHandler.post(new TaskRunnable(player, 9, null));
                if (bridge.mActivity != null) {
                    bridge.mMainHandler.post(new HostAction(bridge, 2));
                }
                return new JSONObject().put("quitting", true);
            }
            case "setAspect": {
                String ratio = payload.optString("ratio", "fit");
                PlayerController player = bridge.mPlayer;
                player.mainHandler.post(new TaskRunnable(player, 8, ratio));
                return new JSONObject().put("ratio", ratio);
            }
            case "mute": {
                PlayerController player = bridge.mPlayer;
                // Without an explicit muted value, the new state is the inverse of player.muted as
                // read on this thread. That read can come before mute tasks still queued on the
                // player's handler have run.
                if (payload.has("muted")) player.mainHandler.post(new MuteTask(player, payload.optBoolean("muted")));
                else player.mainHandler.post(new MuteTask(player, !player.muted));
                return new JSONObject().put("ok", true);
            }
            case "mediaPlay": {
                PlayerController player = bridge.mPlayer;
                player.mainHandler.post(new MediaTask(player, 3));
                return new JSONObject().put("ok", true);
            }
            case "mediaPause": {
                PlayerController player = bridge.mPlayer;
                player.mainHandler.post(new MediaTask(player, 4));
                return new JSONObject().put("ok", true);
            }
            case "full": {
                boolean fullscreen = payload.optBoolean("fullscreen", true);
                if (bridge.mActivity != null) {
                    // This HostAction constructor takes the fullscreen flag. It defaults to true
                    // when the payload omits it.
                    bridge.mMainHandler.post(new HostAction(bridge, fullscreen));
                }
                return new JSONObject().put("fullscreen", fullscreen);
            }
            case "sharePlaylist": {
                String profileId = payload.optString("profileId", "");
                // Looks up any saved profile by the given id, not just the active one.
                JSONObject profile = bridge.mProfileStore.findProfile(profileId);
                if (profile == null) {
                    Failures.invalidArgument("الاشتراك غير موجود");
                    return null;
                }
                String url;
                // M3U profiles share their stored URL. Other profiles get a get.php URL carrying
                // the encoded credentials, with m3u_plus type and ts output.
                if ("m3u".equalsIgnoreCase(profile.optString("type"))) {
                    url = profile.optString("m3uUrl");
                } else {
                    url = StringUtils.normalizeServerUrl(profile.optString("serverUrl"))
                            + "/get.php?username="
                            + StringUtils.urlEncode(profile.optString("username"))
                            + "&password="
                            + StringUtils.urlEncode(profile.optString("password"))
                            + "&type=m3u_plus&output=ts";
                }
                if (!StringUtils.isHttpUrl(url)) {
                    Failures.invalidArgument("رابط القائمة غير صالح");
                    return null;
                }
                CinemaWebView webView = bridge.mWebView;
                if (webView == null) {
                    Failures.illegalState("الواجهة غير متاحة");
                    return null;
                }
                // The URL is passed to the web view on its own thread, and the reply only says the
                // request was made.
                webView.post(new WebViewAction(webView, 15, url));
                return new JSONObject().put("requested", true);
            }
            case "contact": {
                Context context = bridge.mDeviceInfo.context;
                String mode = payload.optString("mode", "open");
                JSONObject result = new JSONObject();
                try {
                    // Copy mode only fills the clipboard. It reports success even when no
                    // clipboard service is available.
                    if ("copy".equalsIgnoreCase(mode)) {
                        ClipboardManager clipboard =
                                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText("Snapchat", "example-user"));
                        }
                        result.put("ok", true);
                        result.put("mode", "copy");
                        result.put("message", "تم نسخ اسم المستخدم: example-user");
                        return result;
                    }
                    // يُجرَّب التطبيق أولاً ثم رابطه المباشر ثم المتصفح ثم النسخ إلى الحافظة.
                    try {
                        // First tries the profile web link pinned to the app's package. If that
                        // app is missing, startActivity throws ActivityNotFoundException and the
                        // next option is tried.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.snapchat.com/add/example-user"));
                        intent.setPackage("com.snapchat.android");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        result.put("ok", true);
                        result.put("mode", "app");
                        result.put("message", "تم فتح ملف حساب سناب شات example-user");
                        return result;
                    } catch (Exception appFailure) {
                        try {
                            // Second try: the app's own URI scheme with no package set, so any
                            // handler of that scheme may open it.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("snapchat://add/example-user"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            result.put("ok", true);
                            result.put("mode", "app_scheme");
                            result.put("message", "تم فتح حساب سناب شات example-user");
                            return result;
                        } catch (Exception schemeFailure) {
                            try {
                                // Third try: the same web link marked browsable, for a browser to
                                // handle.
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://www.snapchat.com/add/example-user"));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                result.put("ok", true);
                                result.put("mode", "browser");
                                result.put("message", "تم فتح صفحة ملف سناب شات example-user");
                                return result;
                            } catch (Exception browserFailure) {
                                // Last resort copies the username. This branch always reports ok
                                // true.
                                ClipboardManager clipboard =
                                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(ClipData.newPlainText("Snapchat", "example-user"));
                                }
                                result.put("ok", true);
                                result.put("mode", "clipboard_fallback");
                                result.put("message",
                                        "تم نسخ اسم المستخدم example-user — يمكنك إضافته عبر سناب شات");
                                return result;
                            }
                        }
                    }
                } catch (Exception error) {
                    // Reached only when something fails outside the inner fallbacks, such as a
                    // failing put in copy mode or in the final fallback. The reply then has ok
                    // false.
                    try {
                        result.put("ok", false);
                        result.put("message", "تعذر فتح الرابط. يمكنك إضافة الحساب يدوياً: example-user");
                    } catch (JSONException ignored) {
                    }
                }
                return result;
            }
            case "checkManagementUpdate":
                // The check runs later on the main thread; ok only confirms it was posted.
                bridge.mMainHandler.post(new CallbackTask(2, bridge));
                return new JSONObject().put("ok", true);
            case "editField": {
                CinemaWebView webView = bridge.mWebView;
                String id = payload.optString("id", "");
                // The field id must be 1 to 80 letters, digits, underscores or hyphens. A missing
                // web view is reported with the same invalid-field error.
                if (webView == null || !id.matches("[A-Za-z0-9_-]{1,80}")) {
                    Failures.invalidArgument("حقل غير صالح");
                    return null;
                }
                String title = payload.optString("title", "إدخال البيانات");
                String value = payload.optString("value", "");
                String type = payload.optString("type", "text");
                // Title, value and type are passed through unchecked, with the title defaulting to
                // an Arabic prompt and the type to text.
                webView.requestFieldEdit(id, title, value, type);
                return new JSONObject().put("requested", true);
            }
            case "showKeyboard": {
                CinemaWebView webView = bridge.mWebView;
                // Nothing is posted if the keyboard is already marked visible, yet the reply still
                // says shown.
                if (webView != null && !webView.keyboardVisible) {
                    webView.post(new KeyboardTask(webView, 0));
                }
                return new JSONObject().put("shown", true);
            }
            case "hideKeyboard": {
                CinemaWebView webView = bridge.mWebView;
                if (webView != null) webView.post(new KeyboardTask(webView, 1));
                return new JSONObject().put("hidden", true);
            }
            case "deleteProfile":
                return bridge.mAccountService.deleteAccount(payload.optString("profileId", ""));
            case "switchProfile": {
                AccountService accounts = bridge.mAccountService;
                String profileId = payload.optString("profileId", "");
                ProgressListener progressListener = new ProgressListener(bridge);
                ProfileStore store = accounts.profiles;
                // The profile is looked up before anything changes, so an unknown id throws
                // PlaylistException and leaves the active profile as it was.
                JSONObject profile = store.findProfile(profileId);
                if (profile == null) {
                    throw new PlaylistException("تعذر العثور على الاشتراك المحدد", 0);
                }
                // The active id is switched before activation runs, so it stays switched even if
                // validateAccount then throws.
                store.setActiveProfileId(profileId);
                return accounts.validateAccount(profile, progressListener);
            }

            // restore and boot return the same payload.
            case "restore": {
                return restorePayload(bridge);
            }
            case "forget":
                bridge.mProfileStore.signOut();
                return new JSONObject().put("signedOut", true);
            default:
                // Any action name not listed above is reported as unknown, with the name appended
                // to the message.
                Failures.invalidArgument("عملية غير معروفة: ".concat(actionId));
                return null;
        }
    }

    /**
     * Events are dropped silently when the web view is missing or not ready. Null data is sent as
     * an empty object, and the guard in the script makes it a no-op when the page has no
     * AdeemNative.
     */
    public void pushEvent(String type, JSONObject data) {
        CinemaWebView webView = mWebView;
        if (webView == null || !webView.isReady()) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("data", data == null ? new JSONObject() : data);
            // The event JSON goes through escapeJs because it is embedded in a single-quoted
            // JavaScript string.
            webView.evaluateJs("window.AdeemNative && window.AdeemNative.onEvent('"
                    + StringUtils.escapeJs(event.toString()) + "');");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Delivers one reply to the page under the given identifier. Unlike pushEvent, it does not
     * check whether the web view is ready.
     */
    public static void resolveCallback(Bridge bridge, String identifier, boolean ok, Object data,
                                       String error, boolean needsAuthentication) {
        CinemaWebView webView = bridge.mWebView;
        if (webView == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("id", identifier);
            result.put("ok", ok);
            // data is left out when null. error and authInvalid appear only when an error string
            // is given, so a successful reply never carries authInvalid.
            if (data != null) result.put("data", data);
            if (error != null) {
                result.put("error", error);
                result.put("authInvalid", needsAuthentication);
            }
            webView.evaluateJs("window.AdeemNative && window.AdeemNative.resolve('"
                    + StringUtils.escapeJs(result.toString()) + "');");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds the start-up snapshot: app info, network, settings, intro state and profile list. For
     * an active profile it adds favorites, history and catalog counts.
     */
    private static JSONObject restorePayload(Bridge bridge) throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject profile = bridge.mProfileStore.getActiveProfile();
        payload.put("appInfo", bridge.mDeviceInfo.appInfo(
                bridge.mProfileStore.isKeystoreUsable()));
        payload.put("network", bridge.mDeviceInfo.networkStatus());
        payload.put("settings", bridge.mProfileStore.getPlayerSettings());
        ActivityHost activity = bridge.mActivity;
        // introCompleted is false when there is no activity. Otherwise it is read from the
        // CinemaActivity field, which requires that concrete class.
        payload.put("introCompleted",
                activity != null && ((CinemaActivity) activity).introCompleted);
        payload.put("hasSavedProfile", profile != null);
        payload.put("savedProfileId", profile == null ? "" : profile.optString("id", ""));
        payload.put("savedProfileName", profile == null ? "" : profile.optString("name", ""));
        JSONObject state = new JSONObject();
        state.put("profiles", bridge.mProfileStore.getProfilesForDisplay());
        state.put("hasActive", profile != null);
        state.put("activeProfileId", profile == null ? "" : profile.optString("id", ""));
        if (profile != null) {
            String profileId = profile.optString("id", "");
            state.put("favorites", bridge.mProfileStore.loadFavorites(profileId));
            state.put("history", bridge.mProfileStore.loadHistory(profileId));
            // Any Throwable from the count query is caught, so an unready catalog still lets boot
            // succeed, with counts reduced to catalogReady false.
            try {
                state.put("counts", bridge.mCatalog.getCategoryCounts(profile));
            } catch (Throwable countFailure) {
                state.put("counts", new JSONObject().put("catalogReady", false));
            }
        }
        payload.put("state", state);
        return payload;
    }

    /**
     * Used by the catalog and search actions before they query anything. Callers use the returned
     * profile directly as the active one.
     */
    public final JSONObject requireActiveProfile() {
        JSONObject profile = mProfileStore.getActiveProfile();
        if (profile == null) {
            Failures.illegalState("لا يوجد اشتراك نشط. يرجى إضافة اشتراك أولاً.");
            return null;
        }
        return profile;
    }
}
