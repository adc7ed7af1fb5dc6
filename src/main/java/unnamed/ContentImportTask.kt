/*
 * Runs one catalog content fetch on the IO dispatcher and returns whatever LibraryItemsFetch
 * yields, using "ts" as the live stream format when none is given.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ContentImportTask(
    private val offset: Int,
    private val limit: Int,
    private val repository: CatalogRepository,
    private val categoryId: String,
    private val type: String,
    private val liveFormat: String?,
    private val profile: JSONObject
) {
    suspend fun run(): Any? {
        return withContext(Dispatchers.IO) {
            LibraryItemsFetch(limit, offset, repository, categoryId, type, liveFormat ?: "ts", null, profile)()
        }
    }
}
