/*
 * Defines the on-disk schema for per-profile catalog data (categories, media items, a full-text
 * search table, a programme-guide cache and sync bookkeeping), and implements the lifecycle hooks
 * a database framework calls on that schema. createAllTables builds every table and index and
 * records an identity value in room_master_table, and dropAllTables removes the five app tables.
 * On each open, onOpen prepares a modification-log table and flags the invalidation tracker for
 * trigger sync, but only when the connection is writable. onPreMigrate clears FTS content-sync
 * triggers before a migration runs. onValidateSchema rebuilds the expected definition of each
 * table, compares it with what the connection reports, and stops at the first mismatch.
 */
package unnamed;

import androidx.room.RoomOpenDelegate;
import androidx.room.RoomOpenDelegate.ValidationResult;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.SchemaInfoUtilKt;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import io.deem.cinema.data.local.CatalogDatabase_Impl;

import java.util.ArrayList;
import java.util.Arrays;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;
import kotlin.jdk7.AutoCloseableKt;

public final class CatalogSchemaDelegate extends RoomOpenDelegate {
    /**
     * Kept only so onOpen can reach the database's invalidation tracker and its shared sync state.
     */
    public final CatalogDatabase_Impl database;

    public CatalogSchemaDelegate(CatalogDatabase_Impl database) {
        // The first hash string must stay identical to the one inserted into room_master_table at
        // the end of createAllTables, so a schema change has to update both places together.
        super(4, "56fd7d510819807536367b0dc1041303", "e79879f8b94f6ece79b8a0a79094d05c");
        this.database = database;
    }

    @Override
    public final void createAllTables(SQLiteConnection connection) {
        // The composite primary key lets the same categoryId exist under different profiles and
        // types. A second row with the same profileId, type and categoryId conflicts instead of
        // adding a duplicate.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `categories` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `type`, `categoryId`))");
        // Serves per-profile, per-type listings ordered by sortOrder.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_categories_profileId_type_sortOrder` ON `categories` (`profileId`, `type`, `sortOrder`)");
        // Every column is NOT NULL, so inserting a null into any field, even an optional-looking
        // one such as plot or year, fails the constraint. Rows are keyed the same way as
        // categories, by profile, type and item id.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `media_items` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL, `poster` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `epgId` TEXT NOT NULL, `streamNum` INTEGER NOT NULL, `rating` REAL NOT NULL, `year` TEXT NOT NULL, `plot` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `type`, `itemId`))");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_categoryId_sortOrder` ON `media_items` (`profileId`, `type`, `categoryId`, `sortOrder`)");
        // The next four indexes each pair the profile (and usually the type) with one sort or
        // lookup key: added time, rating or normalized title.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_addedTimestamp` ON `media_items` (`profileId`, `type`, `addedTimestamp`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_rating` ON `media_items` (`profileId`, `type`, `rating`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_normalizedTitle` ON `media_items` (`profileId`, `type`, `normalizedTitle`)");
        // Unlike the index above it, this one leaves out type, so title lookups can span all types
        // within one profile.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_normalizedTitle` ON `media_items` (`profileId`, `normalizedTitle`)");
        // The FTS4 declaration names no external content table, so this table stores its own copy
        // of the four columns. The same SQL text is parsed again in onValidateSchema, so the two
        // strings must stay identical.
        SQLite.execSQL(connection, "CREATE VIRTUAL TABLE IF NOT EXISTS `media_search_fts` USING FTS4(`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `epg_cache` (`profileId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `cachedAtMs` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `streamId`))");
        // This index is on cachedAtMs alone, so age-based scans over the cache cover all profiles
        // at once.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_epg_cache_cachedAtMs` ON `epg_cache` (`cachedAtMs`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_metadata` (`profileId` TEXT NOT NULL, `section` TEXT NOT NULL, `lastSyncedAtMs` INTEGER NOT NULL, `etag` TEXT NOT NULL, `lastModified` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `itemCount` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `section`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps exactly one row. Running creation again
        // overwrites the stored hash and never adds a second row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '56fd7d510819807536367b0dc1041303')");
    }

    @Override
    public final void dropAllTables(SQLiteConnection connection) {
        // Only the five app tables are dropped. room_master_table is left in place, and each
        // table's indexes go with it when it is dropped.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `categories`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `media_items`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `media_search_fts`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `epg_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_metadata`");
    }

    @Override
    public final void onCreate(SQLiteConnection connection) {
    }

    @Override
    public final void onOpen(SQLiteConnection connection) {
        boolean queryOnly;
        SQLiteStatement statement = connection.prepare("PRAGMA query_only");
        try {
            statement.step();
            queryOnly = statement.getLong(0) != 0;
        } catch (Throwable th) {
            // On failure the statement is closed with the original throwable attached, and that
            // throwable is then rethrown unchanged.
            AutoCloseableKt.closeFinally(statement, th);
            throw th;
        }
        // On the success path the statement is closed before any further SQL runs on the
        // connection.
        AutoCloseableKt.closeFinally(statement, null);
        if (!queryOnly) {
            SQLite.execSQL(connection, "PRAGMA temp_store = MEMORY");
            SQLite.execSQL(connection, "PRAGMA recursive_triggers = 1");
            // The log is dropped first so every open starts with an empty one.
            SQLite.execSQL(connection, "DROP TABLE IF EXISTS room_table_modification_log");
            this.database.initTracker(connection);
        }
    }

    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        ArrayList<String> triggerNames = new ArrayList<>(10);
        // All trigger names are collected first and dropped only after the cursor is closed, so no
        // DROP runs while this query is still open.
        SQLiteStatement statement = connection.prepare("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
            while (statement.step()) {
                triggerNames.add(statement.getText(0));
            }
        } catch (Throwable th) {
            AutoCloseableKt.closeFinally(statement, th);
            throw th;
        }
        AutoCloseableKt.closeFinally(statement, null);
        ListIterator<String> iterator = triggerNames.listIterator(0);
        while (iterator.hasNext()) {
            String trigger = iterator.next();
            // Only triggers whose names start with room_fts_content_sync_ are dropped, so a
            // trigger named room_fts_content_sync_x goes, and any other trigger survives the
            // migration.
            if (trigger.startsWith("room_fts_content_sync_")) {
                SQLite.execSQL(connection, "DROP TRIGGER IF EXISTS " + trigger);
            }
        }
    }

    @Override
    public final void onPostMigrate(SQLiteConnection connection) {
    }

    @Override
    public final ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map _columnsCategories = new LinkedHashMap();
        // The first ColumnInfo argument follows each column's position in the PRIMARY KEY clause
        // (1, 2, 3 here), and non-key columns use 0. A key column reordered in the CREATE
        // statement has to be renumbered here as well.
        _columnsCategories.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCategories.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        Set _foreignKeysCategories = new LinkedHashSet();
        Set _indicesCategories = new LinkedHashSet();
        // The index is expected to be non-unique, with all three columns ascending, exactly as
        // created in createAllTables.
        _indicesCategories.add(new Index("index_categories_profileId_type_sortOrder", false, Arrays.asList("profileId", "type", "sortOrder"), Arrays.asList("ASC", "ASC", "ASC")));
        TableInfo _infoCategories = new TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        TableInfo existingCategories = TableInfo.read(connection, "categories");
        // The whole table description is compared at once. On a mismatch the method returns a
        // failure whose message holds both the expected and found forms, and the tables after this
        // one are never checked.
        if (!_infoCategories.equals(existingCategories)) {
            return new ValidationResult(false, "categories(io.deem.cinema.data.local.CategoryEntity).\n Expected:\n" + _infoCategories + "\n Found:\n" + existingCategories);
        }
        Map _columnsMediaItems = new LinkedHashMap();
        _columnsMediaItems.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("normalizedTitle", new TableInfo.Column("normalizedTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("poster", new TableInfo.Column("poster", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("categoryName", new TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("streamUrl", new TableInfo.Column("streamUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("containerExt", new TableInfo.Column("containerExt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("epgId", new TableInfo.Column("epgId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("streamNum", new TableInfo.Column("streamNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("rating", new TableInfo.Column("rating", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("year", new TableInfo.Column("year", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("plot", new TableInfo.Column("plot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("addedTimestamp", new TableInfo.Column("addedTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaItems.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        Set _foreignKeysMediaItems = new LinkedHashSet();
        Set _indicesMediaItems = new LinkedHashSet();
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_categoryId_sortOrder", false, Arrays.asList("profileId", "type", "categoryId", "sortOrder"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_addedTimestamp", false, Arrays.asList("profileId", "type", "addedTimestamp"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_rating", false, Arrays.asList("profileId", "type", "rating"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_normalizedTitle", false, Arrays.asList("profileId", "type", "normalizedTitle"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesMediaItems.add(new Index("index_media_items_profileId_normalizedTitle", false, Arrays.asList("profileId", "normalizedTitle"), Arrays.asList("ASC", "ASC")));
        TableInfo _infoMediaItems = new TableInfo("media_items", _columnsMediaItems, _foreignKeysMediaItems, _indicesMediaItems);
        TableInfo existingMediaItems = TableInfo.read(connection, "media_items");
        if (!_infoMediaItems.equals(existingMediaItems)) {
            return new ValidationResult(false, "media_items(io.deem.cinema.data.local.MediaItemEntity).\n Expected:\n" + _infoMediaItems + "\n Found:\n" + existingMediaItems);
        }
        // The FTS table is checked only by column names and parsed FTS options, not by column
        // types or constraints.
        Set _columnsMediaSearchFts = new LinkedHashSet();
        _columnsMediaSearchFts.add("profileId");
        _columnsMediaSearchFts.add("type");
        _columnsMediaSearchFts.add("itemId");
        _columnsMediaSearchFts.add("normalizedTitle");
        // The expected options are parsed from the same CREATE text used in createAllTables, so
        // editing one string without the other makes validation fail.
        FtsTableInfo _infoMediaSearchFts = new FtsTableInfo("media_search_fts", _columnsMediaSearchFts, SchemaInfoUtilKt.parseFtsOptions("CREATE VIRTUAL TABLE IF NOT EXISTS `media_search_fts` USING FTS4(`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL)"));
        Set columnNames = new LinkedHashSet();
        SQLiteStatement statement = connection.prepare("PRAGMA table_info(`media_search_fts`)");
        try {
            // The column index for name is looked up once, on the first row, and then reused for
            // every row. An empty result leaves the set empty.
            if (statement.step()) {
                int nameIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
                do {
                    columnNames.add(statement.getText(nameIndex));
                } while (statement.step());
            }
        } catch (Throwable th) {
            AutoCloseableKt.closeFinally(statement, th);
            throw th;
        }
        AutoCloseableKt.closeFinally(statement, null);
        SQLiteStatement masterStatement = connection.prepare("SELECT * FROM sqlite_master WHERE `name` = 'media_search_fts'");
        String existingSql;
        try {
            // If sqlite_master has no row for the table, the SQL falls back to an empty string.
            // The column set read above is then empty too, which cannot match the four expected
            // columns.
            existingSql = masterStatement.step() ? masterStatement.getText(SQLiteStatementUtil.getColumnIndexOrThrow(masterStatement, "sql")) : "";
        } catch (Throwable th) {
            AutoCloseableKt.closeFinally(masterStatement, th);
            throw th;
        }
        AutoCloseableKt.closeFinally(masterStatement, null);
        Set existingFtsOptionsMediaSearchFts = SchemaInfoUtilKt.parseFtsOptions(existingSql);
        FtsTableInfo _ftsInfoMediaSearchFts = new FtsTableInfo("media_search_fts", columnNames, existingFtsOptionsMediaSearchFts);
        if (!_infoMediaSearchFts.equals(_ftsInfoMediaSearchFts)) {
            return new ValidationResult(false, "media_search_fts(io.deem.cinema.data.local.MediaSearchFtsEntity).\n Expected:\n" + _infoMediaSearchFts + "\n Found:\n" + _ftsInfoMediaSearchFts);
        }
        Map _columnsEpgCache = new LinkedHashMap();
        _columnsEpgCache.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgCache.put("streamId", new TableInfo.Column("streamId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgCache.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpgCache.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        Set _foreignKeysEpgCache = new LinkedHashSet();
        Set _indicesEpgCache = new LinkedHashSet();
        // This is a single-column ascending index, built with single-item lists rather than
        // arrays.
        _indicesEpgCache.add(new Index("index_epg_cache_cachedAtMs", false, CollectionsKt.listOf("cachedAtMs"), CollectionsKt.listOf("ASC")));
        TableInfo _infoEpgCache = new TableInfo("epg_cache", _columnsEpgCache, _foreignKeysEpgCache, _indicesEpgCache);
        TableInfo existingEpgCache = TableInfo.read(connection, "epg_cache");
        if (!_infoEpgCache.equals(existingEpgCache)) {
            return new ValidationResult(false, "epg_cache(io.deem.cinema.data.local.EpgCacheEntity).\n Expected:\n" + _infoEpgCache + "\n Found:\n" + existingEpgCache);
        }
        Map _columnsSyncMetadata = new LinkedHashMap();
        _columnsSyncMetadata.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMetadata.put("section", new TableInfo.Column("section", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMetadata.put("lastSyncedAtMs", new TableInfo.Column("lastSyncedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMetadata.put("etag", new TableInfo.Column("etag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMetadata.put("lastModified", new TableInfo.Column("lastModified", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMetadata.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncMetadata.put("itemCount", new TableInfo.Column("itemCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        Set _foreignKeysSyncMetadata = new LinkedHashSet();
        // sync_metadata is expected to have no secondary indexes, only its composite primary key
        // on profileId and section.
        Set _indicesSyncMetadata = new LinkedHashSet();
        TableInfo _infoSyncMetadata = new TableInfo("sync_metadata", _columnsSyncMetadata, _foreignKeysSyncMetadata, _indicesSyncMetadata);
        TableInfo existingSyncMetadata = TableInfo.read(connection, "sync_metadata");
        if (!_infoSyncMetadata.equals(existingSyncMetadata)) {
            return new ValidationResult(false, "sync_metadata(io.deem.cinema.data.local.SyncMetadataEntity).\n Expected:\n" + _infoSyncMetadata + "\n Found:\n" + existingSyncMetadata);
        }
        // This point is reached only after all five tables matched, and it reports success with no
        // message.
        return new ValidationResult(true, null);
    }
}
