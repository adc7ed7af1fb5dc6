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

import io.deem.cinema.data.local.CatalogDatabase_Impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class CatalogSchemaDelegate extends SchemaDelegate {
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
    public final void createAllTables(Database connection) {
        // The composite primary key lets the same categoryId exist under different profiles and
        // types. A second row with the same profileId, type and categoryId conflicts instead of
        // adding a duplicate.
        MediaTypes.execSql(connection, "CREATE TABLE IF NOT EXISTS `categories` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `type`, `categoryId`))");
        // Serves per-profile, per-type listings ordered by sortOrder.
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_categories_profileId_type_sortOrder` ON `categories` (`profileId`, `type`, `sortOrder`)");
        // Every column is NOT NULL, so inserting a null into any field, even an optional-looking
        // one such as plot or year, fails the constraint. Rows are keyed the same way as
        // categories, by profile, type and item id.
        MediaTypes.execSql(connection, "CREATE TABLE IF NOT EXISTS `media_items` (`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `title` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL, `poster` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `streamUrl` TEXT NOT NULL, `containerExt` TEXT NOT NULL, `epgId` TEXT NOT NULL, `streamNum` INTEGER NOT NULL, `rating` REAL NOT NULL, `year` TEXT NOT NULL, `plot` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `type`, `itemId`))");
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_categoryId_sortOrder` ON `media_items` (`profileId`, `type`, `categoryId`, `sortOrder`)");
        // The next four indexes each pair the profile (and usually the type) with one sort or
        // lookup key: added time, rating or normalized title.
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_addedTimestamp` ON `media_items` (`profileId`, `type`, `addedTimestamp`)");
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_rating` ON `media_items` (`profileId`, `type`, `rating`)");
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_type_normalizedTitle` ON `media_items` (`profileId`, `type`, `normalizedTitle`)");
        // Unlike the index above it, this one leaves out type, so title lookups can span all types
        // within one profile.
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_media_items_profileId_normalizedTitle` ON `media_items` (`profileId`, `normalizedTitle`)");
        // The FTS4 declaration names no external content table, so this table stores its own copy
        // of the four columns. The same SQL text is parsed again in onValidateSchema, so the two
        // strings must stay identical.
        MediaTypes.execSql(connection, "CREATE VIRTUAL TABLE IF NOT EXISTS `media_search_fts` USING FTS4(`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL)");
        MediaTypes.execSql(connection, "CREATE TABLE IF NOT EXISTS `epg_cache` (`profileId` TEXT NOT NULL, `streamId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `cachedAtMs` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `streamId`))");
        // This index is on cachedAtMs alone, so age-based scans over the cache cover all profiles
        // at once.
        MediaTypes.execSql(connection, "CREATE INDEX IF NOT EXISTS `index_epg_cache_cachedAtMs` ON `epg_cache` (`cachedAtMs`)");
        MediaTypes.execSql(connection, "CREATE TABLE IF NOT EXISTS `sync_metadata` (`profileId` TEXT NOT NULL, `section` TEXT NOT NULL, `lastSyncedAtMs` INTEGER NOT NULL, `etag` TEXT NOT NULL, `lastModified` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `itemCount` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `section`))");
        MediaTypes.execSql(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps exactly one row. Running creation again
        // overwrites the stored hash and never adds a second row.
        MediaTypes.execSql(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '56fd7d510819807536367b0dc1041303')");
    }

    @Override
    public final void dropAllTables(Database connection) {
        // Only the five app tables are dropped. room_master_table is left in place, and each
        // table's indexes go with it when it is dropped.
        MediaTypes.execSql(connection, "DROP TABLE IF EXISTS `categories`");
        MediaTypes.execSql(connection, "DROP TABLE IF EXISTS `media_items`");
        MediaTypes.execSql(connection, "DROP TABLE IF EXISTS `media_search_fts`");
        MediaTypes.execSql(connection, "DROP TABLE IF EXISTS `epg_cache`");
        MediaTypes.execSql(connection, "DROP TABLE IF EXISTS `sync_metadata`");
    }

    @Override
    public final void onCreate(Database connection) {
    }

    @Override
    public final void onOpen(Database connection) {
        boolean queryOnly;
        InvalidationTracker tracker = this.database.getInvalidationTracker();
        TrackerState trackerState = tracker.state;
        SqlStatement statement = connection.query("PRAGMA query_only");
        try {
            statement.step();
            queryOnly = statement.getLong(0) != 0;
        } catch (Throwable th) {
            // On failure the statement is closed with the original throwable attached, and that
            // throwable is then rethrown unchanged.
            try {
                throw th;
            } catch (Throwable th2) {
                CursorUtil.closeFinally(statement, th);
                throw th2;
            }
        }
        // On the success path the statement is closed before any further SQL runs on the
        // connection.
        CursorUtil.closeFinally(statement, null);
        if (!queryOnly) {
            MediaTypes.execSql(connection, "PRAGMA temp_store = MEMORY");
            MediaTypes.execSql(connection, "PRAGMA recursive_triggers = 1");
            // The log is dropped first so every open starts with an empty one. This matters in the
            // non-TEMP branch, where the table lives in the main schema and would otherwise keep
            // rows from an earlier session, because the create below uses IF NOT EXISTS.
            MediaTypes.execSql(connection, "DROP TABLE IF EXISTS room_table_modification_log");
            if (trackerState.tempSchemaSupported) {
                MediaTypes.execSql(connection, "CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)");
            } else {
                // Removing the word TEMP turns the statement into an ordinary CREATE TABLE in the
                // main schema. This branch is taken when the tracker reports that the temp schema
                // is unsupported.
                MediaTypes.execSql(connection, TextUtil.replace("CREATE TEMP TABLE IF NOT EXISTS room_table_modification_log (table_id INTEGER PRIMARY KEY, invalidated INTEGER NOT NULL DEFAULT 0)", "TEMP", ""));
            }
            // The syncNeeded flag is set while holding the state's own lock, so a thread reading
            // it under the same lock sees the update.
            TriggerSyncState syncState = (TriggerSyncState) trackerState.syncState;
            ReentrantLock reentrantLock = (ReentrantLock) syncState.lock;
            reentrantLock.lock();
            try {
                syncState.syncNeeded = true;
            } finally {
                reentrantLock.unlock();
            }
        }
        // Waits for any work currently holding the tracker lock.
        synchronized (tracker.lock) {
        }
    }

    @Override
    public final void onPreMigrate(Database connection) {
        TriggerNameList triggerNames = new TriggerNameList(10);
        // All trigger names are collected first and dropped only after the cursor is closed, so no
        // DROP runs while this query is still open.
        SqlStatement statement = connection.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
        try {
            while (statement.step()) {
                triggerNames.add(statement.getString(0));
            }
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CursorUtil.closeFinally(statement, th);
                throw th2;
            }
        }
        CursorUtil.closeFinally(statement, null);
        ListIterator iterator = CollectionUtil.finishList(triggerNames).listIterator(0);
        while (iterator.hasNext()) {
            String trigger = (String) iterator.next();
            // Only triggers whose names start with room_fts_content_sync_ are dropped, so a
            // trigger named room_fts_content_sync_x goes, and any other trigger survives the
            // migration.
            if (TextUtil.startsWith(trigger, "room_fts_content_sync_", false)) {
                MediaTypes.execSql(connection, "DROP TRIGGER IF EXISTS " + trigger);
            }
        }
    }

    @Override
    public final void onPostMigrate(Database connection) {
    }

    @Override
    public final ValidationResult onValidateSchema(Database connection) {
        Map _columnsCategories = new LinkedHashMap();
        // The first ColumnInfo argument follows each column's position in the PRIMARY KEY clause
        // (1, 2, 3 here), and non-key columns use 0. A key column reordered in the CREATE
        // statement has to be renumbered here as well.
        _columnsCategories.put("profileId", new ColumnInfo(1, 1, "profileId", "TEXT", null, true));
        _columnsCategories.put("type", new ColumnInfo(2, 1, "type", "TEXT", null, true));
        _columnsCategories.put("categoryId", new ColumnInfo(3, 1, "categoryId", "TEXT", null, true));
        _columnsCategories.put("name", new ColumnInfo(0, 1, "name", "TEXT", null, true));
        _columnsCategories.put("sortOrder", new ColumnInfo(0, 1, "sortOrder", "INTEGER", null, true));
        Set _foreignKeysCategories = new LinkedHashSet();
        Set _indicesCategories = new LinkedHashSet();
        // The index is expected to be non-unique, with all three columns ascending, exactly as
        // created in createAllTables.
        _indicesCategories.add(new Index("index_categories_profileId_type_sortOrder", false, ArrayUtil.asList(new String[]{"profileId", "type", "sortOrder"}), ArrayUtil.asList(new String[]{"ASC", "ASC", "ASC"})));
        TableInfo _infoCategories = new TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories);
        TableInfo existingCategories = SchemaReader.readTableInfo(connection, "categories");
        // The whole table description is compared at once. On a mismatch the method returns a
        // failure whose message holds both the expected and found forms, and the tables after this
        // one are never checked.
        if (!_infoCategories.equals(existingCategories)) {
            return new ValidationResult("categories(io.deem.cinema.data.local.CategoryEntity).\n Expected:\n" + _infoCategories + "\n Found:\n" + existingCategories, false);
        }
        Map _columnsMediaItems = new LinkedHashMap();
        _columnsMediaItems.put("profileId", new ColumnInfo(1, 1, "profileId", "TEXT", null, true));
        _columnsMediaItems.put("type", new ColumnInfo(2, 1, "type", "TEXT", null, true));
        _columnsMediaItems.put("itemId", new ColumnInfo(3, 1, "itemId", "TEXT", null, true));
        _columnsMediaItems.put("title", new ColumnInfo(0, 1, "title", "TEXT", null, true));
        _columnsMediaItems.put("normalizedTitle", new ColumnInfo(0, 1, "normalizedTitle", "TEXT", null, true));
        _columnsMediaItems.put("poster", new ColumnInfo(0, 1, "poster", "TEXT", null, true));
        _columnsMediaItems.put("categoryId", new ColumnInfo(0, 1, "categoryId", "TEXT", null, true));
        _columnsMediaItems.put("categoryName", new ColumnInfo(0, 1, "categoryName", "TEXT", null, true));
        _columnsMediaItems.put("streamUrl", new ColumnInfo(0, 1, "streamUrl", "TEXT", null, true));
        _columnsMediaItems.put("containerExt", new ColumnInfo(0, 1, "containerExt", "TEXT", null, true));
        _columnsMediaItems.put("epgId", new ColumnInfo(0, 1, "epgId", "TEXT", null, true));
        _columnsMediaItems.put("streamNum", new ColumnInfo(0, 1, "streamNum", "INTEGER", null, true));
        _columnsMediaItems.put("rating", new ColumnInfo(0, 1, "rating", "REAL", null, true));
        _columnsMediaItems.put("year", new ColumnInfo(0, 1, "year", "TEXT", null, true));
        _columnsMediaItems.put("plot", new ColumnInfo(0, 1, "plot", "TEXT", null, true));
        _columnsMediaItems.put("addedTimestamp", new ColumnInfo(0, 1, "addedTimestamp", "INTEGER", null, true));
        _columnsMediaItems.put("sortOrder", new ColumnInfo(0, 1, "sortOrder", "INTEGER", null, true));
        Set _foreignKeysMediaItems = new LinkedHashSet();
        Set _indicesMediaItems = new LinkedHashSet();
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_categoryId_sortOrder", false, ArrayUtil.asList(new String[]{"profileId", "type", "categoryId", "sortOrder"}), ArrayUtil.asList(new String[]{"ASC", "ASC", "ASC", "ASC"})));
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_addedTimestamp", false, ArrayUtil.asList(new String[]{"profileId", "type", "addedTimestamp"}), ArrayUtil.asList(new String[]{"ASC", "ASC", "ASC"})));
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_rating", false, ArrayUtil.asList(new String[]{"profileId", "type", "rating"}), ArrayUtil.asList(new String[]{"ASC", "ASC", "ASC"})));
        _indicesMediaItems.add(new Index("index_media_items_profileId_type_normalizedTitle", false, ArrayUtil.asList(new String[]{"profileId", "type", "normalizedTitle"}), ArrayUtil.asList(new String[]{"ASC", "ASC", "ASC"})));
        _indicesMediaItems.add(new Index("index_media_items_profileId_normalizedTitle", false, ArrayUtil.asList(new String[]{"profileId", "normalizedTitle"}), ArrayUtil.asList(new String[]{"ASC", "ASC"})));
        TableInfo _infoMediaItems = new TableInfo("media_items", _columnsMediaItems, _foreignKeysMediaItems, _indicesMediaItems);
        TableInfo existingMediaItems = SchemaReader.readTableInfo(connection, "media_items");
        if (!_infoMediaItems.equals(existingMediaItems)) {
            return new ValidationResult("media_items(io.deem.cinema.data.local.MediaItemEntity).\n Expected:\n" + _infoMediaItems + "\n Found:\n" + existingMediaItems, false);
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
        FtsTableInfo _infoMediaSearchFts = new FtsTableInfo(_columnsMediaSearchFts, CursorUtil.parseFtsOptions("CREATE VIRTUAL TABLE IF NOT EXISTS `media_search_fts` USING FTS4(`profileId` TEXT NOT NULL, `type` TEXT NOT NULL, `itemId` TEXT NOT NULL, `normalizedTitle` TEXT NOT NULL)"));
        ColumnNameList columnNames = new ColumnNameList();
        SqlStatement statement = connection.query("PRAGMA table_info(`media_search_fts`)");
        try {
            // The column index for name is looked up once, on the first row, and then reused for
            // every row. An empty result leaves the set empty.
            if (statement.step()) {
                int nameIndex = CursorUtil.getColumnIndexOrThrow(statement, "name");
                do {
                    columnNames.add(statement.getString(nameIndex));
                } while (statement.step());
            }
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CursorUtil.closeFinally(statement, th);
                throw th2;
            }
        }
        CursorUtil.closeFinally(statement, null);
        ColumnNameList existingColumnsMediaSearchFts = CollectionUtil.finishSet(columnNames);
        SqlStatement masterStatement = connection.query("SELECT * FROM sqlite_master WHERE `name` = 'media_search_fts'");
        String existingSql;
        try {
            // If sqlite_master has no row for the table, the SQL falls back to an empty string.
            // The column set read above is then empty too, which cannot match the four expected
            // columns.
            existingSql = masterStatement.step() ? masterStatement.getString(CursorUtil.getColumnIndexOrThrow(masterStatement, "sql")) : "";
        } catch (Throwable th) {
            try {
                throw th;
            } catch (Throwable th2) {
                CursorUtil.closeFinally(masterStatement, th);
                throw th2;
            }
        }
        CursorUtil.closeFinally(masterStatement, null);
        Set existingFtsOptionsMediaSearchFts = CursorUtil.parseFtsOptions(existingSql);
        FtsTableInfo _ftsInfoMediaSearchFts = new FtsTableInfo(existingColumnsMediaSearchFts, existingFtsOptionsMediaSearchFts);
        if (!_infoMediaSearchFts.equals(_ftsInfoMediaSearchFts)) {
            return new ValidationResult("media_search_fts(io.deem.cinema.data.local.MediaSearchFtsEntity).\n Expected:\n" + _infoMediaSearchFts + "\n Found:\n" + _ftsInfoMediaSearchFts, false);
        }
        Map _columnsEpgCache = new LinkedHashMap();
        _columnsEpgCache.put("profileId", new ColumnInfo(1, 1, "profileId", "TEXT", null, true));
        _columnsEpgCache.put("streamId", new ColumnInfo(2, 1, "streamId", "TEXT", null, true));
        _columnsEpgCache.put("payloadJson", new ColumnInfo(0, 1, "payloadJson", "TEXT", null, true));
        _columnsEpgCache.put("cachedAtMs", new ColumnInfo(0, 1, "cachedAtMs", "INTEGER", null, true));
        Set _foreignKeysEpgCache = new LinkedHashSet();
        Set _indicesEpgCache = new LinkedHashSet();
        // This is a single-column ascending index, built with single-item lists rather than
        // arrays.
        _indicesEpgCache.add(new Index("index_epg_cache_cachedAtMs", false, CollectionUtil.singleItemList("cachedAtMs"), CollectionUtil.singleItemList("ASC")));
        TableInfo _infoEpgCache = new TableInfo("epg_cache", _columnsEpgCache, _foreignKeysEpgCache, _indicesEpgCache);
        TableInfo existingEpgCache = SchemaReader.readTableInfo(connection, "epg_cache");
        if (!_infoEpgCache.equals(existingEpgCache)) {
            return new ValidationResult("epg_cache(io.deem.cinema.data.local.EpgCacheEntity).\n Expected:\n" + _infoEpgCache + "\n Found:\n" + existingEpgCache, false);
        }
        Map _columnsSyncMetadata = new LinkedHashMap();
        _columnsSyncMetadata.put("profileId", new ColumnInfo(1, 1, "profileId", "TEXT", null, true));
        _columnsSyncMetadata.put("section", new ColumnInfo(2, 1, "section", "TEXT", null, true));
        _columnsSyncMetadata.put("lastSyncedAtMs", new ColumnInfo(0, 1, "lastSyncedAtMs", "INTEGER", null, true));
        _columnsSyncMetadata.put("etag", new ColumnInfo(0, 1, "etag", "TEXT", null, true));
        _columnsSyncMetadata.put("lastModified", new ColumnInfo(0, 1, "lastModified", "TEXT", null, true));
        _columnsSyncMetadata.put("contentHash", new ColumnInfo(0, 1, "contentHash", "TEXT", null, true));
        _columnsSyncMetadata.put("itemCount", new ColumnInfo(0, 1, "itemCount", "INTEGER", null, true));
        Set _foreignKeysSyncMetadata = new LinkedHashSet();
        // sync_metadata is expected to have no secondary indexes, only its composite primary key
        // on profileId and section.
        Set _indicesSyncMetadata = new LinkedHashSet();
        TableInfo _infoSyncMetadata = new TableInfo("sync_metadata", _columnsSyncMetadata, _foreignKeysSyncMetadata, _indicesSyncMetadata);
        TableInfo existingSyncMetadata = SchemaReader.readTableInfo(connection, "sync_metadata");
        if (!_infoSyncMetadata.equals(existingSyncMetadata)) {
            return new ValidationResult("sync_metadata(io.deem.cinema.data.local.SyncMetadataEntity).\n Expected:\n" + _infoSyncMetadata + "\n Found:\n" + existingSyncMetadata, false);
        }
        // This point is reached only after all five tables matched, and it reports success with no
        // message.
        return new ValidationResult(null, true);
    }
}
