/*
 * Builds a suspend block that syncs one catalog section and stores its item count in its own slot
 * of a shared counts array. Live sections first get a best-effort preparation step, then the count
 * comes from a fresh cache entry or from a full section sync. Cancellation is rethrown, while any
 * other failure records the section's display name in failedSections.
 */
package unnamed

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Section sync task with progress tracking. Sections that fail are collected in [failedSections].
 */
internal fun syncSectionTask(
    failedSections: MutableList<String>,
    sectionNames: List<String>,
    index: Int,
    type: String,
    repository: CatalogRepository,
    profile: JSONObject,
    liveFormat: String,
    lock: Any,
    counts: IntArray,
    completedCount: AtomicInteger
): suspend CoroutineScope.() -> Any? = {
    try {
        val progressCallback: ProgressCallback? = null
        val forceRefresh = false

        if (type == "live") {
            try {
                repository.loadXtreamCategories(profile, type)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed as an ordinary failure.
                throw e
            } catch (e: Exception) {
                // Live preparation is best effort; the sync continues without it
            }
        }

        val cacheEntry = repository.catalogDao.getSyncState(profile.optString("id"), type)
        // Cached counts younger than 30 minutes are reused
        val itemCount = if (!forceRefresh && cacheEntry != null &&
            System.currentTimeMillis() - cacheEntry.lastSyncedAtMs < STALE_AFTER_MS
        ) {
            // 1800000 ms is 30 minutes, so an entry updated 10 minutes ago returns its stored
            // count without syncing.
            cacheEntry.itemCount
        } else {
            repository.loadCatalog(profile, type, liveFormat, forceRefresh)
        }

        // Update local counts before we inform the UI
        synchronized(lock) {
            // The lock serializes the write and the progress report across concurrently running
            // section tasks.
            counts[index] = itemCount
            val done = completedCount.incrementAndGet()
            progressCallback?.invoke(
                done * 25 + 18,
                "تم تجهيز " + sectionNames[index] + " (" + itemCount + ")",
                counts[0], counts[1], counts[2]
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failedSections.add(sectionNames[index])
        Log.w("DemoCatalog", "Section sync failed: " + type + " (" + e.javaClass.simpleName + ")")
    }
}
