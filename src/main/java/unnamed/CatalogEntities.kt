/*
 * The rows of the catalog database, one class per table with fields named after the columns, and
 * the other names the catalog code uses for the same rows. Also the parse results handed between
 * the parsers and the loaders, and the search cache's in-memory entry.
 */
package unnamed

/** A row of media_items. Episodes are stored as type "episode" under categoryId = their series. */
data class MediaItemEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val title: String,
    val normalizedTitle: String,
    val poster: String,
    val categoryId: String,
    val categoryName: String,
    val streamUrl: String,
    val containerExt: String,
    val epgId: String,
    val streamNum: Int,
    val rating: Double,
    val year: String,
    val plot: String,
    val addedTimestamp: Long,
    val sortOrder: Int,
)

typealias ChannelInfo = MediaItemEntity

/** A row of categories. */
data class Category(
    val profileId: String,
    val type: String,
    val categoryId: String,
    val name: String,
    val sortOrder: Int,
)

typealias CategoryInfo = Category
typealias ChannelEntry = Category

/** A row of sync_metadata: one per profile and section ("live", "movie", "series" or "m3u"). */
data class CacheEntry(
    val profileId: String,
    val section: String,
    val lastSyncedAtMs: Long,
    val etag: String,
    val lastModified: String,
    val contentHash: String,
    val itemCount: Int,
)

/** A row of epg_cache. */
data class EpgCacheEntry(
    val profileId: String,
    val streamId: String,
    val payloadJson: String,
    val cachedAtMs: Long,
)

/** A row of the media_search_fts table. */
data class MediaSearchFtsEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val normalizedTitle: String,
)

data class ParseSummary(val total: Int, val fingerprint: String)

data class ParseResult(
    val liveCount: Int,
    val movieCount: Int,
    val seriesCount: Int,
    val liveGroups: List<ChannelEntry>,
    val movieGroups: List<ChannelEntry>,
    val seriesGroups: List<ChannelEntry>,
    val sampleUrls: List<String>,
    val contentSignature: String,
)

typealias PlaylistResult = ParseResult

/** A search page kept in the repository's memory cache. */
class SearchCacheEntry(val json: String, val timestamp: Long)
