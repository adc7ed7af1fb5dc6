/*
 * Runs one import for activeId: either an M3U fetch from the scope's m3uUrl, or a series-season
 * fetch on the IO dispatcher. It then reports the outcome to the callback.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlaylistImportTask(
    private val useM3u: Boolean,
    private val catalog: CatalogRepository,
    private val activeId: String,
    private val scope: JSONObject,
    private val streamType: String,
    private val callback: ResultSink
) {
    suspend fun run() {
        try {
            if (useM3u) {
                catalog.fetchM3UPlaylist(activeId, scope.optString("m3uUrl"))
            } else {
                withContext(Dispatchers.IO) {
                    catalog.fetchSeriesSeasons(scope, streamType)
                }
            }
            callback.complete(Unit)
        } catch (error: Throwable) {
            // Any failure is delivered to the callback as an ErrorResult instead of being
            // rethrown.
            callback.complete(ErrorResult(error, false))
            Log.w(TAG, "Progressive import ended: ${error.javaClass.simpleName}")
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
