/*
 * Runs one import for activeId: either an M3U fetch from the scope's m3uUrl, or a series-season
 * fetch on the IO dispatcher. It then reports the outcome to the callback.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlaylistImportTask(
    private val useM3u: Boolean,
    private val catalog: CatalogRepository,
    private val activeId: String,
    private val scope: JSONObject,
    private val streamType: String,
    private val callback: CompletableJob
) {
    suspend fun run() {
        try {
            if (useM3u) {
                catalog.loadM3u(activeId, scope.optString("m3uUrl"))
            } else {
                withContext(Dispatchers.IO) {
                    SeriesSeasonsLoader(catalog).refreshCatalog(scope, streamType)
                }
            }
            callback.complete()
        } catch (error: Throwable) {
            // Any failure is delivered to the callback as an ErrorResult; only a cancellation is
            // rethrown as well, so it reaches the caller.
            callback.completeExceptionally(error)
            Log.w(TAG, "Progressive import ended: ${error.javaClass.simpleName}")
            if (error is CancellationException) throw error
        } finally {
            // This runs after both outcomes, so the import entry is removed only after the
            // callback has been completed.
            catalog.activeImports.remove(activeId, callback)
        }
    }

    private companion object {
        const val TAG = "MediaCatalog"
    }
}
