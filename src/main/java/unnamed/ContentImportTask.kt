/*
 * Runs one catalog content fetch on the IO dispatcher and returns whatever fetchContent yields,
 * using "ts" as the stream type when none is given.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ContentImportTask(
    private val index: Int,
    private val count: Int,
    private val catalog: CatalogRepository,
    private val activeId: String,
    private val contentKey: String,
    private val streamType: String?,
    private val payload: JSONObject
) {
    suspend fun run(): Any? {
        val type = streamType ?: "ts"
        return withContext(Dispatchers.IO) {
            LibraryItemsFetch(count, index, catalog, activeId, contentKey, type, null, payload)()
        }
    }
}
