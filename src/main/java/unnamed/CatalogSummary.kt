/*
 * Builds a JSON status snapshot for one catalog, keyed by the config id or "default", from the
 * repository's DAO and its shared tracking collections: category counts per type, a readiness
 * flag, whether a sync is under way, and stream counts per type.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class CatalogSummary(private val config: JSONObject, private val repository: CatalogRepository) {

    suspend fun CoroutineScope.summarize(): JSONObject {
        val pid = config.optString("id", "default")
        
        val summary = JSONObject()
        
        val liveCategories = repository.catalogDao.countCategories(pid, "live")
        val movieCategories = repository.catalogDao.countCategories(pid, "movie")
        val seriesCategories = repository.catalogDao.countCategories(pid, "series")
        summary.put("liveCategories", liveCategories)
        summary.put("movieCategories", movieCategories)
        summary.put("seriesCategories", seriesCategories)

        // An m3u catalog keeps one sync record under the type m3u. Any other type value, including
        // a missing one, checks live, movie and series.
        val types = if (config.optString("type").equals("m3u")) listOf("m3u") else listOf("live", "movie", "series")
        // Every type is checked; a single missing sync record marks the catalog as not synced.
        var allSynced = true
        for (type in types) {
            if (repository.catalogDao.getSyncState(pid, type) == null) {
                allSynced = false
            }
        }

        // Ready when every sync record exists, or otherwise when any streams are stored. For
        // example, with the movie record missing but 5 live streams, the value is true.
        summary.put(
            "catalogReady",
            allSynced || (repository.catalogDao.countStreams(pid, "live") +
                repository.catalogDao.countStreams(pid, "movie") +
                repository.catalogDao.countStreams(pid, "series") > 0)
        )
        // A queued startup key counts as syncing even before the id appears in activeIds.
        summary.put("syncing", repository.activeIds.containsKey(pid) || repository.pendingKeys.contains("startup:$pid"))
        summary.put("liveCount", repository.catalogDao.countStreams(pid, "live"))
        summary.put("movieCount", repository.catalogDao.countStreams(pid, "movie"))
        summary.put("seriesCount", repository.catalogDao.countStreams(pid, "series"))

        return summary
    }
}
