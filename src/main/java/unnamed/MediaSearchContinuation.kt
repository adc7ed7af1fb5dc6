/*
 * Searches a profile's media catalog and returns one page of matches as JSON. The query is
 * normalized first, and the offset is bounded. Stale data for each searched type is prefetched,
 * then a three-minute in-memory cache is checked, keyed by profile, filter, query, offset and
 * limit. On a cache miss, a full-text prefix match runs first. A substring match on normalized
 * titles runs instead when the full-text search yields nothing or fails, and the serialized
 * response is cached.
 */
package unnamed

import androidx.room.util.appendPlaceholders
import androidx.room.util.performSuspending
import org.json.JSONArray
import org.json.JSONObject

suspend fun searchMedia(
    requestedLimit: Int,
    requestedOffset: Int,
    repository: CatalogRepository,
    rawQuery: String?,
    defaultFilter: String?,
    liveFormat: String,
    requestParams: JSONObject
): JSONObject {
    val profileId = requestParams.optString("id", "default")
    val normalizedQuery = StringUtils.normalize(rawQuery ?: "")
    val filter = defaultFilter ?: "all"
    val limit = requestedLimit.coerceIn(10, 80)
    // Negative offsets become 0, so -5 reads the first page.
    val offset = if (requestedOffset < 0) 0 else requestedOffset

    // A query that normalizes to empty returns a fixed empty page without prefetching or touching
    // the cache.
    if (normalizedQuery.isEmpty()) {
        val emptyResult = JSONObject()
        emptyResult.put("query", rawQuery ?: "")
        emptyResult.put("filter", filter)
        emptyResult.put("searchScopeCategory", "all")
        emptyResult.put("stale", false)
        emptyResult.put("items", JSONArray())
        emptyResult.put("total", 0)
        emptyResult.put("offset", 0)
        emptyResult.put("hasMore", false)
        return emptyResult
    }

    // Any filter other than live, movie or series, including the default "all", searches all three
    // types.
    val types = when (filter) {
        "live", "movie", "series" -> listOf(filter)
        else -> listOf("live", "movie", "series")
    }

    for (type in types) {
        repository.prefetchIfStale(requestParams, type, liveFormat)
    }

    // Offset and limit are part of the key, so each page is cached separately, e.g.
    // "default|all|matrix|0|20".
    val cacheKey = "$profileId|$filter|$normalizedQuery|$offset|$limit"
    val now = System.currentTimeMillis()

    synchronized(repository.memoryCache) {
        val cached = repository.memoryCache[cacheKey]
        // Entries younger than 180,000 ms are returned as a new JSONObject parsed from the stored
        // string.
        if (cached != null && now - cached.timestamp < 3 * 60 * 1000) {
            return JSONObject(cached.json)
        }
    }

    // Full-text match expression: alphanumeric tokens of at least two characters
    val tokens = normalizedQuery.split(' ').map { t -> t.filter { it.isLetterOrDigit() } }.filter { it.length >= 2 }
    // Example: "x-men 2" splits into "x-men" and "2". "x-men" becomes "xmen" and "2" is dropped as
    // too short, giving "xmen*". Two-character tokens such as "tv" get no wildcard and must match
    // exactly.
    val matchQuery = if (tokens.isEmpty()) {
        ""
    } else {
        tokens.joinToString(" ") { "normalizedTitle:" + if (it.length >= 3) "$it*" else it }
    }

    val numTypes = types.size
    var total = 0
    var items = emptyList<MediaItemEntity>()
    var searchSucceeded = false

    if (matchQuery.isNotEmpty()) {
        try {
            val searchCountSql = StringBuilder()
            searchCountSql.append("SELECT COUNT(*) FROM media_search_fts WHERE media_search_fts MATCH ? AND profileId = ? AND type IN (")
            // One placeholder per searched type, matching the types bound in SearchCountQuery.
            appendPlaceholders(searchCountSql, numTypes)
            searchCountSql.append(")")
            val query = SearchCountQuery(searchCountSql.toString(), matchQuery, profileId, types)
            total = performSuspending(repository.catalogDao.db, true, false, query)
            searchSucceeded = true
        } catch (_: Throwable) {
            total = 0
            searchSucceeded = false
        }

        if (searchSucceeded && total > 0) {
            try {
                items = repository.catalogDao.searchItems(profileId, types, matchQuery, limit, offset)
            } catch (_: Throwable) {
                total = 0
                items = emptyList()
            }
        }
    }

    // Fall back to a substring match on the normalized title
    if (total == 0) {
        val countSql = StringBuilder()
        countSql.append("SELECT COUNT(*) FROM media_items WHERE profileId = ? AND type IN (")
        appendPlaceholders(countSql, numTypes)
        countSql.append(") AND normalizedTitle LIKE '%' || ")
        countSql.append("?")
        countSql.append(" || '%'")
        val countQuery = MediaCountQuery(countSql.toString(), profileId, types, numTypes, normalizedQuery)
        total = performSuspending(repository.catalogDao.db, true, false, countQuery)

        if (total > 0) {
            val pageSql = StringBuilder()
            pageSql.append("SELECT * FROM media_items WHERE profileId = ? AND type IN (")
            appendPlaceholders(pageSql, numTypes)
            pageSql.append(") AND normalizedTitle LIKE '%' || ")
            pageSql.append("?")
            // Titles that start with the query sort ahead of titles that only contain it, then
            // newest addedTimestamp first.
            pageSql.append(" || '%' ORDER BY CASE WHEN normalizedTitle LIKE ")
            pageSql.append("?")
            pageSql.append(" || '%' THEN 0 ELSE 1 END, addedTimestamp DESC LIMIT ")
            pageSql.append("?")
            pageSql.append(" OFFSET ")
            pageSql.append("?")
            val pageQuery = MediaPageQuery(pageSql.toString(), profileId, types, numTypes, normalizedQuery, limit, offset)
            items = performSuspending(repository.catalogDao.db, true, false, pageQuery)
        } else {
            items = emptyList()
        }
    }

    val array = JSONArray()
    for (item in items) {
        array.put(repository.buildStreamJson(item, requestParams))
    }

    val json = JSONObject()
    json.put("query", rawQuery ?: "")
    json.put("filter", filter)
    json.put("searchScopeCategory", "all")
    json.put("stale", false)
    json.put("items", array)
    json.put("total", total)
    json.put("offset", offset)
    // With offset 20, 20 items and total 45, 40 < 45 gives hasMore true.
    json.put("hasMore", offset + items.size < total)

    // Empty results are cached as well, replacing any expired entry under the same key.
    synchronized(repository.memoryCache) {
        repository.memoryCache[cacheKey] = SearchCacheEntry(json.toString(), now)
    }
    return json
}
