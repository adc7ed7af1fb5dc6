/*
 * Runs one import for profileId: either an M3U fetch from the profile's m3uUrl, or a refresh of the
 * live, movie and series sections on the IO dispatcher. It then reports the outcome to the job.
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
    private val repository: CatalogRepository,
    private val profileId: String,
    private val profile: JSONObject,
    private val liveFormat: String,
    private val job: CompletableJob
) {
    suspend fun run() {
        try {
            if (useM3u) {
                repository.loadM3u(profileId, profile.optString("m3uUrl"))
            } else {
                withContext(Dispatchers.IO) {
                    SeriesSeasonsLoader(repository).refreshCatalog(profile, liveFormat)
                }
            }
            job.complete()
        } catch (error: Throwable) {
            // Any failure is delivered to the job through completeExceptionally; only a
            // cancellation is rethrown as well, so it reaches the caller.
            job.completeExceptionally(error)
            Log.w(TAG, "Progressive import ended: ${error.javaClass.simpleName}")
            if (error is CancellationException) throw error
        } finally {
            // This runs after both outcomes, so the import entry is removed only after the
            // job has been completed.
            repository.activeImports.remove(profileId, job)
        }
    }

    private companion object {
        const val TAG = "MediaCatalog"
    }
}
