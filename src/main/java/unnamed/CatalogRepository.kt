/*
 * Caches IPTV catalogs from player_api servers and M3U playlists in one shared Room database, and
 * reloads a section when its sync state is missing or older than 30 minutes. prefetchIfStale
 * awaits the load itself, while loadCatalog and scheduleStartupLoad launch background tasks on a
 * supervised IO scope. Both use pendingKeys so that each key has at most one queued task. Network
 * loads go through clients.singleFlight, keyed by source id and section type.
 * buildStreamJson turns a stored channel into JSON and decrypts M3U stream URLs with an AES-GCM
 * key from keyStore; validateM3uLinks probes a playlist's first links before it is accepted.
 */
package unnamed

import android.content.Context
import android.util.Base64
import androidx.room.Room
import androidx.room.RoomDatabase
import io.deem.cinema.data.local.CatalogDatabase
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import okhttp3.Request
import kotlinx.coroutines.CompletableJob
import unnamed.StringUtils.isHttpUrl
import unnamed.StringUtils.normalizeServerUrl
import unnamed.StringUtils.normalizeUrl
import unnamed.StringUtils.urlEncode
import org.json.JSONArray
import org.json.JSONObject

class CatalogRepository(context: Context) {

    // ── Database & DAO ───────────────────────────────────────────────────────
    internal val database: CatalogDatabase = CatalogDatabase.instance ?: synchronized(CatalogDatabase) {
        // The second check inside the lock means two repositories created at the same moment still
        // build only one database, and storing it in CatalogDatabase.instance lets later
        // repositories reuse it. Old schemas 1 to 3 and downgrades drop the cache instead of
        // failing.
        CatalogDatabase.instance ?: Room.databaseBuilder(
            context.applicationContext,
            CatalogDatabase::class.java,
            "cinema_iptv_cache_v1.db",
        )
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .fallbackToDestructiveMigrationFrom(1, 2, 3)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()
            .also { CatalogDatabase.instance = it }
    }
    internal val catalogDao = database.catalogDao()

    // ── Concurrency limit ────────────────────────────────────────────────────
    internal val rateLimiter =
        Semaphore(if (Closeables.isLowRamDevice(context)) 1 else 2)

    // ── Crypto helpers ───────────────────────────────────────────────────────
    private val keyStore = KeyStoreHolder(context)

    // ── Networking ───────────────────────────────────────────────────────────
    private val cacheDir: File =
        File(context.applicationContext.cacheDir, "iptv_http_cache")
    @JvmField val clients = NetworkClients(CACHE_SIZE_MB)
    /**
     * SupervisorJob keeps one failing refresh task from cancelling the other tasks launched on
     * this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A source id present here makes loadCatalog and scheduleStartupLoad return without launching
     * anything.
     */
    internal val activeIds = ConcurrentHashMap<String, Any>()

    /**
     * Holds keys of the form "source:type" and "startup:source"; add returns false for a key
     * already present, which is what blocks duplicate launches. Each launched task is handed its
     * key.
     */
    internal val pendingKeys: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    // ── In-memory LRU cache ──────────────────────────────────────────────────
    internal val memoryCache = MemoryCache(if (Closeables.isLowRamDevice(context)) 8 else 64)

    // ────────────────────────────────────────────────────────────────────────
    // HELPER — builds an xtream player_api URL for the given action
    // ────────────────────────────────────────────────────────────────────────
    internal fun buildApiUrl(json: JSONObject, action: String, extra: String): String =
        normalizeServerUrl(json.optString("serverUrl")) + "/player_api.php?username=" +
            urlEncode(json.optString("username")) +
            "&password=" + urlEncode(json.optString("password")) +
            "&action=" + action + extra

    // ────────────────────────────────────────────────────────────────────────
    // EXTENSION — converts a List<Category> to JSONArray
    // ────────────────────────────────────────────────────────────────────────
    internal fun List<Category>.toJSONArray(): JSONArray =
        JSONArray().also { array ->
            forEach { cat ->
                array.put(
                    JSONObject().apply {
                        put("id",   cat.categoryId)
                        put("name", cat.name)
                    }
                )
            }
        }

    // ────────────────────────────────────────────────────────────────────────
    // HELPER — decodes Base64 text, falling back to the input on failure
    // ────────────────────────────────────────────────────────────────────────
    internal fun String.decodeBase64Contents(): String =
        if (isEmpty()) ""
        else try {
            // The String constructor replaces invalid UTF-8 bytes instead of throwing, so only the
            // Base64 step can fail.
            String(Base64.decode(this, Base64.DEFAULT), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // Input that fails to decode is returned unchanged.
            this
        }

    /** Clears the hot in-memory LRU tier. */
    fun clearCache() {
        synchronized(memoryCache) { memoryCache.evictAll() }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC PREFETCH API
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun prefetchIfStale(
        json: JSONObject,
        type: String,
        liveFormat: String,
        withCategories: Boolean = true,
    ) {
        // Returns early only when state exists, was fetched less than 1,800,000 ms ago and, for
        // m3u, has a contentHash starting with "grouped:". Fetched 29 minutes ago means skip, 31
        // minutes means reload, and an ungrouped M3U state reloads at any age.
        val profileId = json.optString("id", "")
        val resolvedType = if (json.optString("type").equals("m3u", ignoreCase = true)) "m3u" else type
        val existing = catalogDao.getSyncState(profileId, resolvedType)
        if (existing != null &&
            (resolvedType != "m3u" || existing.contentHash.startsWith("grouped:")) &&
            System.currentTimeMillis() - existing.lastSyncedAtMs < STALE_AFTER_MS
        ) return
        // M3U sources load from m3uUrl and never fetch categories.
        if (resolvedType == "m3u") {
            loadM3u(profileId, json.optString("m3uUrl"))
            return
        }
        // Categories are refreshed only for live sections; movie and series sections load their
        // items alone.
        if (withCategories && type == "live") {
            loadXtreamCategories(json, type)
        }
        loadXtreamSection(json, type, liveFormat, false)
    }

    internal suspend fun loadCatalog(
        json: JSONObject,
        type: String,
        liveFormat: String,
    ) {
        val profileId = json.optString("id", "")
        // Skips sources with no id, sources listed in activeIds, and sources whose startup load is
        // still pending.
        if (profileId.isEmpty() || activeIds.containsKey(profileId) ||
            pendingKeys.contains("startup:$profileId")
        ) return
        // A source whose own type is m3u, in any letter case, overrides the requested type.
        val resolvedType = if (json.optString("type").equals("m3u", ignoreCase = true)) "m3u" else type
        val existing = catalogDao.getSyncState(profileId, resolvedType)
        // Uses the opposite of prefetchIfStale's test, so at exactly 30 minutes both methods treat
        // the state as stale.
        val isMissingOrStale =
            existing == null ||
                (resolvedType == "m3u" && !existing.contentHash.startsWith("grouped:")) ||
                System.currentTimeMillis() - existing.lastSyncedAtMs >= STALE_AFTER_MS
        if (isMissingOrStale) {
            val key = "$profileId:$resolvedType"
            // While a refresh for this key is pending, repeat calls launch nothing.
            if (pendingKeys.add(key)) {
                scope.launch(block = SectionRefreshTask(this, json, resolvedType, liveFormat, key))
            }
        }
    }

    /**
     * Loads one section now and returns its item count: an M3U source reloads its playlist, an
     * Xtream section is fetched when forced, missing or stale.
     */
    suspend fun loadCatalog(json: JSONObject, type: String, liveFormat: String, forceRefresh: Boolean): Int {
        if (type == "m3u") {
            val result = loadM3u(json.optString("id", "default"), json.optString("m3uUrl")) as ParseResult
            return result.liveCount + result.movieCount + result.seriesCount
        }
        return loadXtreamSection(json, type, liveFormat, forceRefresh) as Int
    }

    /** Running imports by profile id; ContentLoader starts one and later callers join it. */
    internal val activeImports = ConcurrentHashMap<String, CompletableJob>()

    /** Counts of live, movies and series once the profile's first items are stored. */
    fun importContent(profile: JSONObject, liveFormat: String, sink: ProgressListener): IntArray? =
        runBlocking { ContentLoader(profile, this@CatalogRepository, sink, liveFormat).load() }

    /** The stored form of an M3U stream URL, which buildStreamJson turns back. */
    internal fun encryptStreamUrl(url: String): String {
        if (url.isEmpty()) return ""
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.secretKey.value)
        val sealed = cipher.iv + cipher.doFinal(url.toByteArray(StandardCharsets.UTF_8))
        return "URL1:" + Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // STREAM URL DECRYPTION
    // ─────────────────────────────────────────────────────────────────────────

    internal fun buildStreamJson(item: ChannelInfo, json: JSONObject): JSONObject {
        val isM3u = json.optString("type").equals("m3u", ignoreCase = true)
        val rawUrl = item.streamUrl

        // Only M3U channels with a "URL1:" prefix get a playback URL; every other case yields "",
        // and streamUrl is then left out.
        val playbackUrl: String = when {
            !isM3u -> ""
            rawUrl.isEmpty() -> ""
            rawUrl.startsWith("URL1:") -> {
                // The decoded bytes are a 12-byte IV followed by the ciphertext with its 16-byte
                // tag. For example, 60 bytes give a 12-byte IV, 48 bytes of ciphertext and tag,
                // and a 32-byte URL.
                val allBytes    = Base64.decode(rawUrl.substring(5), Base64.NO_WRAP)
                // 12-byte IV followed by at least the 16-byte GCM tag
                require(allBytes.size >= 12 + 16)
                val iv          = allBytes.copyOfRange(0, 12)
                val ciphertext  = allBytes.copyOfRange(12, allBytes.size)
                val cipher      = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    // A 128-bit tag length matches the 16 bytes checked above. doFinal throws if
                    // the tag does not verify, and that exception leaves buildStreamJson.
                    init(
                        Cipher.DECRYPT_MODE,
                        keyStore.secretKey.value,
                        GCMParameterSpec(128, iv),
                    )
                }
                String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
            }
            else -> ""
        }

        // id, type, title, poster, categoryId and added are always written. Other fields are
        // written only when non-empty or positive, so readers see a missing key rather than "" or
        // 0.
        return JSONObject().apply {
            put("id",           item.itemId)
            put("type",         item.type)
            put("title",        item.title)
            put("poster",       item.poster)
            put("categoryId",   item.categoryId)
            if (item.categoryName.isNotEmpty())  put("categoryName",  item.categoryName)
            if (item.epgId.isNotEmpty())  put("epgId",          item.epgId)
            if (item.streamNum > 0)   put("streamNum",       item.streamNum)
            if (item.rating > 0)   put("rating",           item.rating)
            if (item.year.isNotEmpty())  put("year",            item.year)
            if (item.plot.isNotEmpty())  put("plot",            item.plot)
            if (item.containerExt.isNotEmpty())  put("containerExt", item.containerExt)
            put("added",        item.addedTimestamp)
            if (playbackUrl.isNotEmpty()) put("streamUrl", playbackUrl)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LOADERS
    // ─────────────────────────────────────────────────────────────────────────

    fun loadCounts(json: JSONObject, type: String, filter: CatalogFilter): IntArray =
        runBlocking(Dispatchers.IO, CountsTask(json, this, filter, type)) as IntArray

    suspend fun loadM3u(playlistId: String, m3uUrl: String): Any? {
        val url = normalizeUrl(m3uUrl)
        // The normalized URL must pass isHttpUrl, otherwise PlaylistException with code 0 is
        // thrown before any network use.
        if (!isHttpUrl(url)) {
            throw PlaylistException("رابط M3U غير صالح. تأكد من البدء بـ http:// أو https://", 0)
        }
        // The key includes both playlist id and normalized URL, so a changed URL for the same
        // playlist gets its own key.
        return clients.singleFlight
            .load("m3u:$playlistId:$url", M3uImportTask(this, playlistId, url))
    }

    suspend fun loadXtreamCategories(json: JSONObject, type: String) {
        val profileId = json.optString("id", "default")
        // "movie" and "series" pick their own actions; any other type falls back to live
        // categories.
        val action = if (type == "movie") "get_vod_categories"
        else if (type == "series") "get_series_categories" else "get_live_categories"
        clients.singleFlight
            .load("xtream_cat:$profileId:$type", XtreamCategoriesTask(this, json, action, profileId, type))
    }

    suspend fun loadXtreamSection(json: JSONObject, type: String, liveFormat: String, force: Boolean): Any? {
        val profileId = json.optString("id", "default")
        // Uses the same type mapping as loadXtreamCategories, but with the stream-list actions.
        val action = if (type == "movie") "get_vod_streams" else if (type == "series") "get_series" else "get_live_streams"
        return clients.singleFlight
            .load("xtream_sec:$profileId:$type", XtreamSectionTask(this, force, profileId, type, json, action, liveFormat))
    }

    /**
     * Unlike loadCatalog, this does no staleness check. Its "startup:" key makes loadCatalog skip
     * the source until the key is removed.
     */
    fun scheduleStartupLoad(liveFormat: String, json: JSONObject) {
        val profileId = json.optString("id", "")
        if (profileId.isNotEmpty() && !activeIds.containsKey(profileId)) {
            val key = "startup:$profileId"
            if (pendingKeys.add(key)) {
                scope.launch { CatalogRefresher(this@CatalogRepository, liveFormat, profileId, key, json).run() }
            }
        }
    }

    internal fun validateM3uLinks(links: List<String>) {
        // An empty list is rejected at once, before any request is made.
        if (links.isEmpty()) {
            throw PlaylistException("لم يتم العثور على روابط بث قابلة للتشغيل داخل قائمة M3U", 0)
        }
        var inspected = 0
        var failures = 0
        var lastCode = 0
        var lastError = ""

        // Only the first two links are probed. Links that fail isHttpUrl are skipped and not
        // counted as inspected.
        links.take(2).forEach { link ->
            if (!isHttpUrl(link)) return@forEach
            inspected++
            val request = Request.Builder().url(link).header("Range", "bytes=0-511").build()
            // A 0-511 byte range keeps each probe small. 405 and 416 still show that the server
            // answered, so they count as reachable.
            try {
                clients.httpClient.newCall(request).execute().use { response ->
                    val code = response.code
                    // A single reachable link is enough to accept the playlist
                    if (code in 200..399 || code == 405 || code == 416) return
                    failures++
                    lastError = "رمز الاستجابة $code"
                    lastCode = code
                }
            } catch (e: SocketTimeoutException) {
                // A timeout ends validation without error, so a slow stream server never causes
                // the playlist to be rejected.
                return
            } catch (e: IOException) {
                // Connection errors count as failures but leave lastCode unchanged.
                failures++
                lastError = e.message ?: "تعذر الاتصال بخادم البث"
            }
        }

        // If no link was inspected, for example because none was http, nothing is thrown. With two
        // links, a 404 followed by an IOException gives inspected 2, failures 2 and lastCode 404.
        val allStreamsFailed = inspected > 0 && failures >= inspected
        // A lastCode of 401, 403, 404 or 410 skips this check and leads to the second message; any
        // other code, including 0 after connection errors alone, throws here.
        if (allStreamsFailed && lastCode !in listOf(401, 403, 404, 410)) {
            throw PlaylistException("تعذر التحقق من عمل روابط البث في قائمة M3U ($lastError)", 0)
        }
        if (allStreamsFailed) {
            throw PlaylistException("روابط البث داخل ملف M3U لا تعمل أو الاشتراك منتهي ($lastError)", 0)
        }
    }

    private companion object {
        const val CACHE_SIZE_MB = 5
    }
}
