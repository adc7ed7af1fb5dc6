/*
 * The catalog database's DAO as Room's code generator would write it: each method runs one of the
 * given statement classes (ProfileDataQuery, ProfileCleanupTask, MediaItemWriter) or one of the
 * query lambdas below through DBUtil.performSuspending, and the insert adapters bind entity rows.
 */
package unnamed

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

class CatalogClient(@JvmField val db: RoomDatabase) {
    @JvmField val itemInserter = MediaItemInserter()
    @JvmField val batchWriter = object : EntityInsertAdapter<MediaSearchFtsEntity>() {
        override fun createQuery() =
            "INSERT INTO `media_search_fts` (`profileId`,`type`,`itemId`,`normalizedTitle`) VALUES (?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: MediaSearchFtsEntity) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.type)
            statement.bindText(3, entity.itemId)
            statement.bindText(4, entity.normalizedTitle)
        }
    }
    @JvmField val categoryWriter = object : EntityInsertAdapter<Category>() {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `categories` (`profileId`,`type`,`categoryId`,`name`,`sortOrder`) VALUES (?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: Category) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.type)
            statement.bindText(3, entity.categoryId)
            statement.bindText(4, entity.name)
            statement.bindLong(5, entity.sortOrder.toLong())
        }
    }
    @JvmField val syncWriter = object : EntityInsertAdapter<CacheEntry>() {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `sync_metadata` (`profileId`,`section`,`lastSyncedAtMs`,`etag`,`lastModified`,`contentHash`,`itemCount`) VALUES (?,?,?,?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.section)
            statement.bindLong(3, entity.lastSyncedAtMs)
            statement.bindText(4, entity.etag)
            statement.bindText(5, entity.lastModified)
            statement.bindText(6, entity.contentHash)
            statement.bindLong(7, entity.itemCount.toLong())
        }
    }
    @JvmField val epgWriter = object : EntityInsertAdapter<EpgCacheEntry>() {
        override fun createQuery() =
            "INSERT OR REPLACE INTO `epg_cache` (`profileId`,`streamId`,`payloadJson`,`cachedAtMs`) VALUES (?,?,?,?)"

        override fun bind(statement: SQLiteStatement, entity: EpgCacheEntry) {
            statement.bindText(1, entity.profileId)
            statement.bindText(2, entity.streamId)
            statement.bindText(3, entity.payloadJson)
            statement.bindLong(4, entity.cachedAtMs)
        }
    }

    suspend fun getSyncState(profileId: String, section: String): CacheEntry? =
        performSuspending(db, true, false, ProfileDataQuery(0, profileId, section)) as CacheEntry?

    suspend fun countStreams(profileId: String, type: String): Int =
        performSuspending(db, true, false, ProfileDataQuery(1, profileId, type)) as Int

    @Suppress("UNCHECKED_CAST")
    suspend fun categories(profileId: String, type: String): List<Category> =
        performSuspending(db, true, false, ProfileDataQuery(2, profileId, type)) as List<Category>

    suspend fun countCategories(profileId: String, type: String): Int =
        performSuspending(db, true, false, ProfileDataQuery(3, profileId, type)) as Int

    suspend fun saveEntry(entry: CacheEntry) {
        performSuspending(db, false, true, CacheWrite(this, 1, entry))
    }

    suspend fun deleteSource(profileId: String) {
        performSuspending(db, false, true) { connection ->
            for (table in 0..4) ProfileCleanupTask(table, profileId).invoke(connection)
        }
    }

    /** Removes a section's items and their search rows. */
    suspend fun deleteSection(profileId: String, type: String) {
        performSuspending(db, false, true) { connection ->
            ProfileDataQuery(6, profileId, type).invoke(connection)
            ProfileDataQuery(7, profileId, type).invoke(connection)
        }
    }

    /** Moves every item and search row of fromId to toId. */
    suspend fun moveProfile(toId: String, fromId: String) {
        performSuspending(db, false, true) { connection ->
            ProfileDataQuery(9, toId, fromId).invoke(connection)
            ProfileDataQuery(10, toId, fromId).invoke(connection)
        }
    }

    suspend fun replaceCategories(profileId: String, type: String, rows: List<Category>) {
        performSuspending(db, false, true) { connection ->
            ProfileDataQuery(8, profileId, type).invoke(connection)
            categoryWriter.insert(connection, rows)
        }
    }

    suspend fun insertCategories(rows: List<Category>) {
        performSuspending(db, false, true, CacheWrite(this, 2, rows))
    }

    /** INSERT OR IGNORE of the items, with one search row each. */
    suspend fun insertItems(rows: List<MediaItemEntity>) {
        val search = rows.map { MediaSearchFtsEntity(it.profileId, it.type, it.itemId, it.normalizedTitle) }
        performSuspending(db, false, true) { connection ->
            MediaItemWriter(this, rows, 0).invoke(connection)
            MediaItemWriter(this, search, 1).invoke(connection)
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun searchItems(
        profileId: String,
        types: List<String>,
        match: String,
        limit: Int,
        offset: Int,
    ): List<MediaItemEntity> {
        val sql = "SELECT m.* FROM media_search_fts JOIN media_items AS m ON m.profileId = media_search_fts.profileId" +
            " AND m.type = media_search_fts.type AND m.itemId = media_search_fts.itemId" +
            " WHERE media_search_fts MATCH ? AND media_search_fts.profileId = ? AND media_search_fts.type IN (" +
            types.joinToString(",") { "?" } + ") ORDER BY m.addedTimestamp DESC LIMIT ? OFFSET ?"
        return performSuspending(db, true, false) { connection ->
            connection.prepare(sql).use { statement ->
                var index = 1
                statement.bindText(index++, match)
                statement.bindText(index++, profileId)
                for (type in types) statement.bindText(index++, type)
                statement.bindLong(index++, limit.toLong())
                statement.bindLong(index, offset.toLong())
                statement.readItems()
            }
        }
    }
}

/** Binds a media_items row to the INSERT OR IGNORE that MediaItemWriter prepares. */
class MediaItemInserter : EntityInsertAdapter<Any>() {
    override fun createQuery() =
        "INSERT OR IGNORE INTO `media_items` (`profileId`,`type`,`itemId`,`title`,`normalizedTitle`,`poster`,`categoryId`,`categoryName`,`streamUrl`,`containerExt`,`epgId`,`streamNum`,`rating`,`year`,`plot`,`addedTimestamp`,`sortOrder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    public override fun bind(statement: SQLiteStatement, entity: Any) {
        val item = entity as MediaItemEntity
        statement.bindText(1, item.profileId)
        statement.bindText(2, item.type)
        statement.bindText(3, item.itemId)
        statement.bindText(4, item.title)
        statement.bindText(5, item.normalizedTitle)
        statement.bindText(6, item.poster)
        statement.bindText(7, item.categoryId)
        statement.bindText(8, item.categoryName)
        statement.bindText(9, item.streamUrl)
        statement.bindText(10, item.containerExt)
        statement.bindText(11, item.epgId)
        statement.bindLong(12, item.streamNum.toLong())
        statement.bindDouble(13, item.rating)
        statement.bindText(14, item.year)
        statement.bindText(15, item.plot)
        statement.bindLong(16, item.addedTimestamp)
        statement.bindLong(17, item.sortOrder.toLong())
    }
}

internal fun SQLiteStatement.readItems(): List<MediaItemEntity> {
    val columns = listOf(
        "profileId", "type", "itemId", "title", "normalizedTitle", "poster", "categoryId", "categoryName",
        "streamUrl", "containerExt", "epgId", "streamNum", "rating", "year", "plot", "addedTimestamp", "sortOrder",
    ).map { getColumnIndexOrThrow(this, it) }
    val out = ArrayList<MediaItemEntity>()
    while (step()) {
        out += MediaItemEntity(
            getText(columns[0]), getText(columns[1]), getText(columns[2]), getText(columns[3]),
            getText(columns[4]), getText(columns[5]), getText(columns[6]), getText(columns[7]),
            getText(columns[8]), getText(columns[9]), getText(columns[10]), getLong(columns[11]).toInt(),
            getDouble(columns[12]), getText(columns[13]), getText(columns[14]), getLong(columns[15]),
            getLong(columns[16]).toInt(),
        )
    }
    return out
}

private fun SQLiteStatement.readCount(): Int = if (step()) getLong(0).toInt() else 0

/** Single-row upserts: 0 an EPG row, 1 a sync row, 2 a list of categories. */
class CacheWrite(private val dao: CatalogClient, private val kind: Int, private val row: Any) :
    (SQLiteConnection) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(connection: SQLiteConnection) = when (kind) {
        0 -> dao.epgWriter.insert(connection, row as EpgCacheEntry)
        1 -> dao.syncWriter.insert(connection, row as CacheEntry)
        else -> dao.categoryWriter.insert(connection, row as List<Category>)
    }
}

/** 0: the number of items in one category; 3: one item by its id (or null). */
class FilterQuery(
    private val profileId: String,
    private val type: String,
    private val id: String?,
    private val select: Int,
) : (SQLiteConnection) -> Any? {
    override fun invoke(connection: SQLiteConnection): Any? {
        val sql = if (select == 0) {
            "SELECT COUNT(*) FROM media_items WHERE profileId = ? AND type = ? AND categoryId = ?"
        } else {
            "SELECT * FROM media_items WHERE profileId = ? AND type = ? AND itemId = ? LIMIT 1"
        }
        return connection.prepare(sql).use { statement ->
            statement.bindText(1, profileId)
            statement.bindText(2, type)
            statement.bindText(3, id.orEmpty())
            if (select == 0) statement.readCount() else statement.readItems().firstOrNull()
        }
    }
}

/** One page of a whole section; sort 0 recent, 1 title, 3 rating, anything else list order. */
class ItemsQuery(
    private val limit: Int,
    private val offset: Int,
    private val sort: Int,
    private val profileId: String,
    private val type: String,
) : (SQLiteConnection) -> List<MediaItemEntity> {
    override fun invoke(connection: SQLiteConnection): List<MediaItemEntity> =
        connection.itemsPage(profileId, type, null, pageOrder(sort, recent = 0, title = 1), limit, offset)
}

/** One page of one category; sort 1 recent, 0 title, 3 rating, anything else list order. */
class CategoryQuery(
    private val profileId: String,
    private val type: String,
    private val categoryId: String?,
    private val limit: Int,
    private val offset: Int,
    private val sort: Int,
) : (SQLiteConnection) -> List<MediaItemEntity> {
    override fun invoke(connection: SQLiteConnection): List<MediaItemEntity> =
        connection.itemsPage(profileId, type, categoryId.orEmpty(), pageOrder(sort, recent = 1, title = 0), limit, offset)
}

/** The ORDER BY of a page; each query class numbers "recent" and "title" its own way. */
private fun pageOrder(sort: Int, recent: Int, title: Int): String = when (sort) {
    recent -> "addedTimestamp DESC, sortOrder"
    title -> "normalizedTitle, sortOrder"
    3 -> "rating DESC, sortOrder"
    else -> "sortOrder"
}

/** One page of a type's items, within one category when categoryId is not null. */
private fun SQLiteConnection.itemsPage(
    profileId: String,
    type: String,
    categoryId: String?,
    order: String,
    limit: Int,
    offset: Int,
): List<MediaItemEntity> {
    val inCategory = if (categoryId == null) "" else " AND categoryId = ?"
    return prepare(
        "SELECT * FROM media_items WHERE profileId = ? AND type = ?$inCategory ORDER BY $order LIMIT ? OFFSET ?"
    ).use { statement ->
        var index = 0
        statement.bindText(++index, profileId)
        statement.bindText(++index, type)
        if (categoryId != null) statement.bindText(++index, categoryId)
        statement.bindLong(++index, limit.toLong())
        statement.bindLong(++index, offset.toLong())
        statement.readItems()
    }
}

/** Counts full-text matches: binds the match, the profile, then the types. */
class SearchCountQuery(
    private val sql: String,
    private val match: String,
    private val profileId: String,
    private val types: List<String>,
) : (SQLiteConnection) -> Int {
    override fun invoke(connection: SQLiteConnection): Int = connection.prepare(sql).use { statement ->
        statement.bindText(1, match)
        statement.bindText(2, profileId)
        types.forEachIndexed { i, type -> statement.bindText(3 + i, type) }
        statement.readCount()
    }
}

/** Counts substring matches: binds the profile, the types, then the query. */
class MediaCountQuery(
    private val sql: String,
    private val profileId: String,
    private val types: List<String>,
    private val typeCount: Int,
    private val query: String,
) : (SQLiteConnection) -> Int {
    override fun invoke(connection: SQLiteConnection): Int = connection.prepare(sql).use { statement ->
        statement.bindText(1, profileId)
        types.forEachIndexed { i, type -> statement.bindText(2 + i, type) }
        statement.bindText(2 + typeCount, query)
        statement.readCount()
    }
}

/** One page of substring matches: profile, types, the query twice, limit, offset. */
class MediaPageQuery(
    private val sql: String,
    private val profileId: String,
    private val types: List<String>,
    private val typeCount: Int,
    private val query: String,
    private val limit: Int,
    private val offset: Int,
) : (SQLiteConnection) -> List<MediaItemEntity> {
    override fun invoke(connection: SQLiteConnection): List<MediaItemEntity> = connection.prepare(sql).use { statement ->
        statement.bindText(1, profileId)
        types.forEachIndexed { i, type -> statement.bindText(2 + i, type) }
        statement.bindText(2 + typeCount, query)
        statement.bindText(3 + typeCount, query)
        statement.bindLong(4 + typeCount, limit.toLong())
        statement.bindLong(5 + typeCount, offset.toLong())
        statement.readItems()
    }
}
