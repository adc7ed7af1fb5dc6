/*
 * The database implementation Room's code generator would write: it opens with the given
 * CatalogSchemaDelegate, tracks the five tables, and builds the DAO once.
 */
package io.deem.cinema.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.sqlite.SQLiteConnection
import unnamed.CatalogClient
import unnamed.CatalogSchemaDelegate

class CatalogDatabase_Impl : CatalogDatabase() {
    private val dao by lazy { CatalogClient(this) }

    override fun catalogDao(): CatalogClient = dao

    override fun createOpenDelegate(): RoomOpenDelegateMarker = CatalogSchemaDelegate(this)

    override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(
        this,
        mapOf("media_search_fts" to "media_search_fts_content"),
        emptyMap(),
        "categories", "media_items", "media_search_fts", "epg_cache", "sync_metadata",
    )

    override fun clearAllTables() {
        performClear(false, "categories", "media_items", "media_search_fts", "epg_cache", "sync_metadata")
    }

    fun initTracker(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
    }
}
