/*
 * Performs one background refresh of a stream catalog through the repository. An m3u config gets a
 * single forced load. Any other config first refetches stale category lists for the live type,
 * then loads the live, movie and series catalogs without forcing. Failures are contained per step,
 * cancellation always propagates, and cacheKey leaves repository.pendingKeys however the run ends.
 */
package unnamed

import android.util.Log
import java.util.concurrent.CancellationException
import org.json.JSONObject

class CatalogRefresher(
        private val repository: CatalogRepository,
        private val liveFormat: String,
        private val profileId: String,
        private val cacheKey: String,
        private val config: JSONObject
) {

        /**
         * Suspends for the whole refresh; no exception other than cancellation leaves this method.
         */
        public suspend fun run(): Unit {
                try {
                        if (config.optString("type") == "m3u") {
                                repository.loadCatalog(config, "m3u", liveFormat, forceRefresh = true)
                        } else {
                                val cats = listOf("live")
                                for (cat in cats) {
                                        try {
                                                // Ten minutes after lastSyncedAtMs the age is 600000,
                                                // below the limit, so nothing is fetched; at thirty-one
                                                // minutes it is 1860000 and the categories are
                                                // refetched.
                                                val entry = repository.catalogDao.getSyncState(profileId, cat)
                                                // Categories are refetched when missing or older than 30 minutes
                                                if (entry == null ||
                                                                System.currentTimeMillis() - entry.lastSyncedAtMs >= STALE_AFTER_MS
                                                ) {
                                                        repository.loadXtreamCategories(config, cat)
                                                }
                                        } catch (e: CancellationException) {
                                                // Caught before the generic handler so cancellation
                                                // ends the run instead of being swallowed as a
                                                // skipped category.
                                                throw e
                                        } catch (e: Exception) {
                                                // A failing category is skipped
                                        }
                                }
                                val types = listOf("live", "movie", "series")
                                for (type in types) {
                                        try {
                                                repository.loadCatalog(config, type, liveFormat, forceRefresh = false)
                                        } catch (e: CancellationException) {
                                                throw e
                                        } catch (e: Exception) {
                                                // A failing stream type is skipped
                                        }
                                }
                        }
                } catch (e: CancellationException) {
                        throw e
                } catch (e: Exception) {
                        Log.w("StreamCatalog", "Background catalog refresh failed")
                } finally {
                        // Runs after success, failure and cancellation alike, so cacheKey never
                        // stays in pendingKeys once the run is over.
                        repository.pendingKeys.remove(cacheKey)
                }
        }
}
