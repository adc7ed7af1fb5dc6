/*
 * Wraps one paged section fetch as a suspend lambda for coroutine builders; note that
 * LibraryItemsFetch takes offset before limit.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs [LibraryItemsFetch] on the IO dispatcher, defaulting the container
 * extension to "ts" when none is given.
 */
class StreamFetchJob(
    private val limit: Int,
    private val offset: Int,
    private val owner: CatalogRepository,
    private val streamType: String,
    private val sourceId: String,
    private val action: String,
    private val extension: String?,
    private val serverInfo: JSONObject,
) : suspend (CoroutineScope) -> Any? {
    /**
     * The passed scope is unused; withContext suspends until the fetch finishes on IO and returns
     * its result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        withContext(Dispatchers.IO) { LibraryItemsFetch(offset, limit, owner, sourceId, streamType, extension ?: "ts", action, serverInfo)() }
}
