/*
 * Starts or joins a playlist import keyed by the JSON "id", then polls the catalog DAO every 250
 * ms for live, movie and series counts. Polling ends when any count appears, when the import job
 * is no longer incomplete, or after 90 seconds. The shared activeImports map lets only one import
 * task be launched per playlist id, and later callers for that id reuse the stored job and only
 * poll. Progress goes to the listener at 20 while waiting and at 100 once content exists.
 */
package unnamed

import android.os.SystemClock
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ContentLoader(
    private val profile: JSONObject,
    private val repository: CatalogRepository,
    private val listener: ProgressListener,
    private val liveFormat: String
) {
    private  var isM3u = false
    private var startTime =    0L

    // ======================================================
    // Load Entry
    // ======================================================
    suspend fun load(): IntArray? {
        val pid = profile.optString("id")
        // A missing or empty id throws IllegalArgumentException before any job is registered.
        require(pid.isNotEmpty())

        isM3u = profile.optString("type") == "m3u"

        // Start import if needed
        val created = Job()
        // Only the caller whose new job gets stored here (existing is null) launches the import,
        // and a second load for the same id receives the first job back and just polls.
        val existing = repository.activeImports.putIfAbsent(pid, created)
        val activeJob = existing ?: created

        if (existing == null) {
            repository.scope.launch {
                PlaylistImportTask(isM3u, repository, pid, profile, liveFormat, activeJob).run()
            }
        }

        listener.onProgress(20, "\u062c\u0627\u0631\u064a \u0627\u0646\u062a\u0638\u0627\u0631 \u0623\u0648\u0644 \u062f\u0641\u0639\u0629 \u0635\u0627\u0644\u062d\u0629\u2026", 0, 0, 0)
        startTime = SystemClock.elapsedRealtime()

        // Poll the item counts
        while (true) {
            val counts = fetchCategoryCounts(repository, pid)
            // Any single non-zero category ends polling, so counts of 0, 5, 0 sum to 5 and are
            // returned at once.
            if (counts.sum() > 0) {
                listener.onProgress(100, "\u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0627\u0644\u0623\u0648\u0644\u064a \u062c\u0627\u0647\u0632\u061b \u064a\u0633\u062a\u0645\u0631 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u0641\u064a \u0627\u0644\u062e\u0644\u0641\u064a\u0629", counts[0],counts[1],counts[2])
                return counts
            }

            // If the import job is no longer active, wait for it and stop polling; a failed import
            // hands its error on.
            if (activeJob.isCompleted) {
                activeJob.join()
                var failure: Throwable? = null
                activeJob.invokeOnCompletion { failure = it }
                failure?.let { throw it }
                break
            }

            // After 90,000 ms of elapsed real time with no rows, an IOException is thrown, and the
            // import job is not cancelled here.
            if (SystemClock.elapsedRealtime() - startTime > 90_000) {
                throw IOException("\u0644\u0645 \u062a\u0635\u0644 \u062f\u0641\u0639\u0629 \u0635\u0627\u0644\u062d\u0629 \u0628\u0639\u062f. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.")
            }

            delay(250L)
        }

        // Final check
        return fetchCategoryCounts(repository, pid)
    }

    // ======================================================
    // Count per category type
    // ======================================================
    companion object   {
        private suspend fun  fetchCategoryCounts(
            repository: CatalogRepository,
            playlistId: String
        ): IntArray {
            // Index 0 is live, 1 movie and 2 series, the same order in which the counts are passed
            // to the listener.
            return IntArray(3).apply {
                this[0] = repository.catalogDao.countStreams(playlistId,"live")
                this[1] = repository.catalogDao.countStreams(playlistId,"movie")
                this[2] = repository.catalogDao.countStreams(playlistId,"series")
            }
        }
    }
}
