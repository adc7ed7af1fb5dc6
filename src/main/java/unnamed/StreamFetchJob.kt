/*
 * Wraps one paged section fetch as a suspend lambda for coroutine builders; note that
 * StreamFetchJob takes offset before limit, while LibraryItemsFetch takes limit first.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs [LibraryItemsFetch] on the IO dispatcher, defaulting the live stream
 * format to "ts" when none is given.
 */
class StreamFetchJob(
    private val offset: Int,
    private val limit: Int,
    private val repository: CatalogRepository,
    private val type: String,
    private val categoryId: String,
    private val sort: String,
    private val liveFormat: String?,
    private val profile: JSONObject,
) : suspend (CoroutineScope) -> Any? {
    /**
     * The passed scope is unused; withContext suspends until the fetch finishes on IO and returns
     * its result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        withContext(Dispatchers.IO) { LibraryItemsFetch(limit, offset, repository, categoryId, type, liveFormat ?: "ts", sort, profile)() }
}
