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

class LibraryItemsFetch(private val requestedLimit: Int, private val requestedOffset: Int, private val repository: CatalogRepository, private val filter: String?, private val defaultType: String, private val extra: String?, private val sortOrder: String?, private val config: JSONObject) {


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
        val sectionCount = (dataDao.countStreams(profileId, defaultType) as Number).toInt()
        // Profiles of type m3u (compared case-insensitively) are keyed as "m3u" rather than by
        // defaultType. The same key is used in the pending-sync check below.
        val chunkType = if (config.optString("type").equals("m3u", ignoreCase = true)) "m3u" else defaultType
        dataDao.getSyncState(profileId, chunkType)
        repository.prefetchIfStale(config, defaultType, extra ?: "ts")
        val categoryCount = if (noFilter) sectionCount else (performSuspending(dataDao.db, true, false, FilterQuery(profileId, defaultType, filter, 0)) as Number).toInt()
        val items = if (noFilter) {
            // The numeric sort codes are specific to each query class: "recent" is 0 for
            // ItemsQuery but 1 for CategoryQuery, and "az" is the reverse. A null or unknown
            // sortOrder falls back to 2 in both branches.
            when (sortOrder?.lowercase(Locale.US)) {
                "recent" -> (performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 0, profileId, defaultType)) as List<ChannelInfo>)
                "az" -> (performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 1, profileId, defaultType)) as List<ChannelInfo>)
                "rating" -> (performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 3, profileId, defaultType)) as List<ChannelInfo>)
                else -> (performSuspending(dataDao.db, true, false, ItemsQuery(safeLimit, safeOffset, 2, profileId, defaultType)) as List<ChannelInfo>)
            }
        } else {
            when (sortOrder?.lowercase(Locale.US)) {
                "recent" -> (performSuspending(dataDao.db, true, false, CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 1)) as List<ChannelInfo>)
                "az" -> (performSuspending(dataDao.db, true, false, CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 0)) as List<ChannelInfo>)
                "rating" -> (performSuspending(dataDao.db, true, false, CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 3)) as List<ChannelInfo>)
                else -> (performSuspending(dataDao.db, true, false, CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 2)) as List<ChannelInfo>)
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
        // this profile and chunk type is queued.
        json.put("syncing", activeIds.containsKey(profileId) || pendingKeys.contains("startup:$profileId") || pendingKeys.contains("$profileId:$chunkType"))
        return json
    }
}
