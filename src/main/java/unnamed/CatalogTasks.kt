/*
 * The repository's load tasks: the M3U import, Xtream category and section loads (run once per key
 * through SingleFlight), the background section refresh, and the writers the M3U loader parses
 * into and commits with. Section loads write into the live profile when it holds no rows yet, so
 * the first batches show at once; otherwise into a staging id that replaces the old rows in one
 * transaction.
 */
package unnamed

import android.util.Log
import androidx.room.util.performSuspending
import androidx.room.withTransaction
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject

/** Sends batches of parsed items to their writer. */
typealias BatchSink = suspend (List<ChannelInfo>) -> Unit

/** Progress as (percent, message, live, movies, series). */
typealias ProgressCallback = (Int, String, Int, Int, Int) -> Unit

/** A category id, or "all" for the whole section. */
typealias CatalogFilter = String

internal const val STALE_AFTER_MS = 30 * 60 * 1000L

private fun Response.requireBody(): ResponseBody {
    val body = body
    if (!isSuccessful || body == null) {
        close()
        throw IOException("تعذر تحميل المحتوى من الخادم (رمز الاستجابة $code)")
    }
    return body
}

class M3uImportTask(
    private val repository: CatalogRepository,
    private val playlistId: String,
    private val url: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = M3uPlaylistLoader(repository, playlistId, url).load()
}

class XtreamCategoriesTask(
    private val repository: CatalogRepository,
    private val json: JSONObject,
    private val action: String,
    private val profileId: String,
    private val type: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val url = repository.buildApiUrl(json, action, "")
        val rows = repository.clients.service.get(url, null, null).requireBody().use { body ->
            CatalogParser.parseCategories(profileId, type, body.byteStream())
        }
        repository.catalogDao.replaceCategories(profileId, type, rows)
        return rows
    }
}

/** Returns the section's item count; loads it (and its categories) only when forced, missing or stale. */
class XtreamSectionTask(
    private val repository: CatalogRepository,
    private val force: Boolean,
    private val profileId: String,
    private val type: String,
    private val json: JSONObject,
    private val action: String,
    private val liveFormat: String,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val dao = repository.catalogDao
        val state = dao.getSyncState(profileId, type)
        if (!force && state != null && System.currentTimeMillis() - state.lastSyncedAtMs < STALE_AFTER_MS) {
            return state.itemCount
        }
        // Live categories are refreshed by the callers' own step before the section.
        if (type != "live") repository.loadXtreamCategories(json, type)
        return repository.rateLimiter.withPermit {
            val direct = dao.countStreams(profileId, type) == 0
            val target = if (direct) profileId else "__stage_xtream_" + profileId + "_" + type + "_" + System.nanoTime()
            try {
                val url = repository.buildApiUrl(json, action, "")
                val summary = repository.clients.service.get(url, null, null).requireBody().use { body ->
                    CatalogParser.parseStreams(target, type, body.byteStream()) { rows -> dao.insertItems(rows) }
                }
                repository.database.withTransaction {
                    if (!direct) {
                        dao.deleteSection(profileId, type)
                        dao.moveProfile(profileId, target)
                    }
                    dao.saveEntry(CacheEntry(profileId, type, System.currentTimeMillis(), "", "", summary.fingerprint, summary.total))
                }
                repository.clearCache()
                summary.total
            } catch (e: Throwable) {
                if (!direct) {
                    try {
                        dao.deleteSource(target)
                    } catch (ignored: Throwable) {
                    }
                }
                throw e
            }
        }
    }
}

/** The background load loadCatalog launches; its key leaves pendingKeys however it ends. */
class SectionRefreshTask(
    private val repository: CatalogRepository,
    private val json: JSONObject,
    private val type: String,
    private val liveFormat: String,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            repository.loadCatalog(json, type, liveFormat, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("StreamCatalog", "Section refresh failed: $type (${e.javaClass.simpleName})")
        } finally {
            repository.pendingKeys.remove(key)
        }
    }
}

/** [items in the filter, categories] of one section. */
class CountsTask(
    private val json: JSONObject,
    private val repository: CatalogRepository,
    private val filter: CatalogFilter,
    private val type: String,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val dao = repository.catalogDao
        val pid = json.optString("id", "default")
        val items = if (filter.isEmpty() || filter == "all") {
            dao.countStreams(pid, type)
        } else {
            performSuspending(dao.db, true, false, FilterQuery(pid, type, filter, 0)) as Int
        }
        return intArrayOf(items, dao.countCategories(pid, type))
    }
}

/** Launches the three section syncs of a refresh. */
internal fun CoroutineScope.refreshSections(
    types: List<String>,
    failedSections: MutableList<String>,
    sectionNames: List<String>,
    repository: CatalogRepository,
    profile: JSONObject,
    liveFormat: String,
    lock: Any,
    counts: IntArray,
    completedCount: AtomicInteger,
) {
    types.forEachIndexed { index, type ->
        val task = syncSectionTask(failedSections, sectionNames, index, type, repository, profile, liveFormat, lock, counts, completedCount)
        launch { task() }
    }
}

/**
 * Where the M3U parser's batches go: URLs are stored encrypted, and a first import (replace mode)
 * also adds each group as a category the first time one of its items arrives.
 */
class ParseOptions(
    private val shouldCache: Boolean,
    private val repository: CatalogRepository,
    private val replace: Boolean,
    private val loadedGroups: MutableSet<String>,
    private val profileId: String,
) {
    suspend fun consume(rows: List<ChannelInfo>) {
        if (!shouldCache) return
        repository.catalogDao.insertItems(rows.map { it.copy(streamUrl = repository.encryptStreamUrl(it.streamUrl)) })
        if (replace) {
            val groups = rows.filter { it.type != "episode" && loadedGroups.add(it.categoryId) }
                .map { Category(profileId, it.type, it.categoryId, it.categoryName, loadedGroups.size) }
            if (groups.isNotEmpty()) repository.catalogDao.insertCategories(groups)
        }
    }
}

/** Commits a parsed playlist: moves staged rows in, writes its groups and its sync row. */
class PlaylistCacheWriter(
    private val replace: Boolean,
    private val repository: CatalogRepository,
    private val stagingId: String,
    private val profileId: String,
    private val result: ParseResult,
    private val etag: String,
    private val lastModified: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val dao = repository.catalogDao
        if (!replace) {
            dao.deleteSource(profileId)
            dao.moveProfile(profileId, stagingId)
        }
        dao.replaceCategories(profileId, "live", result.liveGroups.map { it.copy(profileId = profileId) })
        dao.replaceCategories(profileId, "movie", result.movieGroups.map { it.copy(profileId = profileId) })
        dao.replaceCategories(profileId, "series", result.seriesGroups.map { it.copy(profileId = profileId) })
        val total = result.liveCount + result.movieCount + result.seriesCount
        dao.saveEntry(
            CacheEntry(profileId, "m3u", System.currentTimeMillis(), etag, lastModified, "grouped:" + result.contentSignature, total)
        )
    }
}
