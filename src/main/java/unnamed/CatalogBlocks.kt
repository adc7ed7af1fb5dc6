/*
 * The blocks IptvCatalog runs through StringUtils.runBlocking: each is a suspend function of the
 * coroutine scope, built with the arguments of its call site.
 */
package unnamed

import androidx.room.util.performSuspending
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Drops one profile's stored catalog and the repository's memory cache. */
class CacheClear(
    private val repository: CatalogRepository,
    private val profileId: String?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        if (profileId != null) repository.catalogDao.deleteSource(profileId)
        repository.clearCache()
        return Unit
    }
}

/** The categories of one section as [{id, name}]; "movie" and "series" pick those, others live. */
class CategoryFetch(
    private val repository: CatalogRepository,
    private val source: JSONObject,
    private val type: String?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val section = if (type == "movie" || type == "series") type else "live"
        val pid = source.optString("id", "default")
        repository.prefetchIfStale(source, section, "ts", true)
        return with(repository) { catalogDao.categories(pid, section).toJSONArray() }
    }
}

/** The catalog summary of CatalogSummary. */
class CountsFetch(
    private val source: JSONObject,
    private val repository: CatalogRepository,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        with(CatalogSummary(source, repository)) { scope.summarize() }
}

/** One stored item as the JSON the bridge sends, or null. */
class ItemFetch(
    private val repository: CatalogRepository,
    private val profileId: String,
    private val type: String,
    private val itemId: String,
    private val source: JSONObject,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val row = performSuspending(repository.catalogDao.db, true, false, FilterQuery(profileId, type, itemId, 3))
            as MediaItemEntity? ?: return null
        return repository.buildStreamJson(row, source)
    }
}
