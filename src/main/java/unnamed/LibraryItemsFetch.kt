/*
 * Assembles one page of catalog items for a profile as a JSON object. It reads the profile id and
 * source type from config, normalises the paging inputs, counts the items and triggers a refresh
 * of stale data. It then picks either a query over all items or a category query, converts each
 * row with CatalogRepository.buildStreamJson, and reports the paging totals and whether a sync for
 * this profile is still pending.
 */
package unnamed

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LibraryItemsFetch(private val requestedLimit: Int, private val requestedOffset: Int, private val repository: CatalogRepository, private val filter: String?, private val defaultType: String, private val extra: String?, private val sortOrder: String?, private val config: JSONObject) {


    // Builds one page of library items for the profile, with the total count and the sync state.
    suspend operator fun invoke(): JSONObject {
        val profileId = config.optString("id", "default")
        val safeLimit = TmdbMetaFetch.clamp(requestedLimit, 10, 120)
        // A negative offset becomes 0. Larger offsets pass through unchanged.
        val safeOffset = if (requestedOffset < 0) 0 else requestedOffset
        // Null, empty or "all" means no category filter, so the total can reuse the section count
        // instead of running a second count query.
        val noFilter = filter == null || filter.isEmpty() || (filter == "all")
        val dataDao = repository.dataDao
        val sectionCount = (dataDao.count(profileId, defaultType) as Number).toInt()
        // Profiles of type m3u (compared case-insensitively) are keyed as "m3u" rather than by
        // defaultType. The same key is used in the pending-sync check below.
        val chunkType = if (TextUtils2.equalsIgnoreCase(config.optString("type"), "m3u")) "m3u" else defaultType
        dataDao.get(profileId, chunkType)
        CatalogRepository.prefetchIfStale(repository, config, defaultType, extra)
        val categoryCount = if (noFilter) sectionCount else (TmdbMetaFetch.runQuery(FilterQuery(profileId, defaultType, filter, 0), dataDao.dispatchers, true, false) as Number).toInt()
        val items = if (noFilter) {
            // The numeric sort codes are specific to each query class: "recent" is 0 for
            // ItemsQuery but 1 for CategoryQuery, and "az" is the reverse. A null or unknown
            // sortOrder falls back to 2 in both branches.
            when (sortOrder?.lowercase(Locale.US)) {
                "recent" -> (TmdbMetaFetch.runQuery(ItemsQuery(safeLimit, safeOffset, 0, profileId, defaultType), dataDao.dispatchers, true, false) as List<ChannelInfo>)
                "az" -> (TmdbMetaFetch.runQuery(ItemsQuery(safeLimit, safeOffset, 1, profileId, defaultType), dataDao.dispatchers, true, false) as List<ChannelInfo>)
                "rating" -> (TmdbMetaFetch.runQuery(ItemsQuery(safeLimit, safeOffset, 3, profileId, defaultType), dataDao.dispatchers, true, false) as List<ChannelInfo>)
                else -> (TmdbMetaFetch.runQuery(ItemsQuery(safeLimit, safeOffset, 2, profileId, defaultType), dataDao.dispatchers, true, false) as List<ChannelInfo>)
            }
        } else {
            when (sortOrder?.lowercase(Locale.US)) {
                "recent" -> (TmdbMetaFetch.runQuery(CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 1), dataDao.dispatchers, true, false) as List<ChannelInfo>)
                "az" -> (TmdbMetaFetch.runQuery(CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 0), dataDao.dispatchers, true, false) as List<ChannelInfo>)
                "rating" -> (TmdbMetaFetch.runQuery(CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 3), dataDao.dispatchers, true, false) as List<ChannelInfo>)
                else -> (TmdbMetaFetch.runQuery(CategoryQuery(profileId, defaultType, filter, safeLimit, safeOffset, 2), dataDao.dispatchers, true, false) as List<ChannelInfo>)
            }
        }
        val result = JSONArray()
        for (channel in items) {
            result.put(CatalogRepository.buildStreamJson(repository, channel, config))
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
