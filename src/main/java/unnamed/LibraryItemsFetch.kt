/*
 * Assembles one page of catalog items for a profile as a JSON object. It reads the profile id and
 * source type from config, normalises the paging inputs, counts the items and triggers a refresh
 * of stale data. It then picks either a query over all items or a category query, converts each
 * row with CatalogRepository.buildStreamJson, and reports the paging totals and whether a sync for
 * this profile is still pending.
 */
package unnamed

import androidx.room.util.performSuspending
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LibraryItemsFetch(private val requestedLimit: Int, private val requestedOffset: Int, private val repository: CatalogRepository, private val filter: String?, private val type: String, private val liveFormat: String?, private val sortOrder: String?, private val config: JSONObject) {


    // Builds one page of library items for the profile, with the total count and the sync state.
    suspend operator fun invoke(): JSONObject {
        val profileId = config.optString("id", "default")
        val safeLimit = requestedLimit.coerceIn(10, 120)
        // A negative offset becomes 0. Larger offsets pass through unchanged.
        val safeOffset = if (requestedOffset < 0) 0 else requestedOffset
        // Null, empty or "all" means no category filter, so the total can reuse the section count
        // instead of running a second count query.
        val noFilter = filter == null || filter.isEmpty() || (filter == "all")
        val dataDao = repository.catalogDao
        val sectionCount = dataDao.countStreams(profileId, type)
        // Profiles of type m3u (compared case-insensitively) are keyed as "m3u" rather than by
        // type. The same key is used in the pending-sync check below.
        val resolvedType = if (config.optString("type").equals("m3u", ignoreCase = true)) "m3u" else type
        dataDao.getSyncState(profileId, resolvedType)
        repository.prefetchIfStale(config, type, liveFormat ?: "ts")
        val categoryCount = if (noFilter) sectionCount else performSuspending(dataDao.db, true, false, FilterQuery(profileId, type, filter, 0)) as Int
        val items = if (noFilter) {
            // The numeric sort codes are specific to each query class: "recent" is 0 for
            // ItemsQuery but 1 for CategoryQuery, and "az" is the reverse. A null or unknown
            // sortOrder falls back to 2 in both branches.
            when (sortOrder?.lowercase(Locale.US)) {
                "recent" -> performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 0, profileId, type))
                "az" -> performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 1, profileId, type))
                "rating" -> performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 3, profileId, type))
                else -> performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 2, profileId, type))
            }
        } else {
            when (sortOrder?.lowercase(Locale.US)) {
                "recent" -> performSuspending(dataDao.db, true, false, CategoryQuery(profileId, type, filter, safeLimit, safeOffset, 1))
                "az" -> performSuspending(dataDao.db, true, false, CategoryQuery(profileId, type, filter, safeLimit, safeOffset, 0))
                "rating" -> performSuspending(dataDao.db, true, false, CategoryQuery(profileId, type, filter, safeLimit, safeOffset, 3))
                else -> performSuspending(dataDao.db, true, false, CategoryQuery(profileId, type, filter, safeLimit, safeOffset, 2))
            }
        }
        val result = JSONArray()
        for (channel in items) {
            result.put(repository.buildStreamJson(channel, config))
        }
        val json = JSONObject()
        json.put("items", result)
        json.put("total", categoryCount)
        json.put("offset", safeOffset)
        // For example, offset 40 with 30 items returned and a total of 100 gives 70 < 100, so
        // hasMore is true.
        json.put("hasMore", items.size + safeOffset < categoryCount)
        val activeIds = repository.activeIds
        val pendingKeys = repository.pendingKeys
        // Syncing is reported if the profile is active, a startup sync is queued, or a sync for
        // this profile and resolved type is queued.
        json.put("syncing", activeIds.containsKey(profileId) || pendingKeys.contains("startup:$profileId") || pendingKeys.contains("$profileId:$resolvedType"))
        return json
    }
}
