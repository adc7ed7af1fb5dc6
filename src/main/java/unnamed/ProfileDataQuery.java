/*
 * Runs one of eleven fixed SQL statements, chosen by queryType, on the SQLiteConnection passed to
 * invoke.
 * profileId is bound to the first parameter and the second string to the second. Reads return a
 * CacheEntry or EpgCacheEntry (null when no row matches), an Integer count, or an ArrayList of
 * Category or MediaItemEntity rows. Deletes and profile moves return Unit. Each statement is
 * closed in a finally block, and any throwable, checked or not, leaves invoke unchanged through
 * rethrow.
 */
package unnamed;

import java.util.ArrayList;

import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProfileDataQuery implements Function1 {
    /**
     * Values 0 to 9 pick a statement; any other value runs the media_search_fts profile move.
     */
    public final int queryType;

    /**
     * Always bound to the first parameter; in the two UPDATE queries this is the new profile id
     * being written.
     */
    public final String profileId;
    // Second bound argument: a type, section, stream or category id, or the old profile id.
    public final String type;

    /**
     * Stores the selector and both bound strings; no query runs until invoke.
     */
    public ProfileDataQuery(int queryType, String profileId, String type) {
        this.queryType = queryType;
        this.profileId = profileId;
        this.type = type;

    }

    /**
     * Every branch casts the receiver to SQLiteConnection, so any other receiver throws
     * ClassCastException, which the outer catch rethrows as is.
     */
    @Override
    public final Object invoke(Object receiver) {
        try {
            Object payload;
            switch (this.queryType) {
                // Reads one sync_metadata row for a profile and section. Column positions are
                // found by name before stepping, and a single step either fills a CacheEntry or
                // leaves it null. itemCount is read as a long and narrowed to int.
                case 0: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("SELECT * FROM sync_metadata WHERE profileId = ? AND section = ? LIMIT 1");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);

                        int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "profileId");
                        int _columnIndexOfSection = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "section");
                        int _columnIndexOfLastSyncedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastSyncedAtMs");
                        int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "etag");
                        int _columnIndexOfLastModified = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "lastModified");
                        int _columnIndexOfContentHash = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "contentHash");
                        int _columnIndexOfItemCount = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "itemCount");
                        CacheEntry cacheEntry = null;
                        // LIMIT 1 plus one step means only the first matching row is ever read.
                        if (statement.step()) {
                            cacheEntry = new CacheEntry(statement.getText(_columnIndexOfProfileId), statement.getText(_columnIndexOfSection), statement.getLong(_columnIndexOfLastSyncedAtMs), statement.getText(_columnIndexOfEtag), statement.getText(_columnIndexOfLastModified), statement.getText(_columnIndexOfContentHash), (int) statement.getLong(_columnIndexOfItemCount));
                        }
                        return cacheEntry;
                    } finally {
                        statement.close();
                    }
                }

                // Counts media_items of one type for the profile. A COUNT query yields one row;
                // the 0 default covers a step that returns false, and the long is narrowed to int.
                case 1: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM media_items WHERE profileId = ? AND type = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        int totalCount = 0;
                        if (statement.step()) {
                            totalCount = (int) statement.getLong(0);
                        }
                        return Integer.valueOf(totalCount);
                    } finally {
                        statement.close();
                    }
                }

                // Lists the profile's categories of one type in ascending sortOrder. No rows give
                // an empty list, never null.
                case 2: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("SELECT * FROM categories WHERE profileId = ? AND type = ? ORDER BY sortOrder ASC");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        int columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "profileId");
                        int columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
                        int columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "categoryId");
                        int columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "name");
                        int columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sortOrder");
                        payload = new ArrayList();
                        while (statement.step()) {
                            ((ArrayList) payload).add(new Category(statement.getText(columnIndexOfProfileId), statement.getText(columnIndexOfType), statement.getText(columnIndexOfCategoryId), statement.getText(columnIndexOfName), (int) statement.getLong(columnIndexOfSortOrder)));
                        }
                        return payload;
                    } finally {
                        statement.close();
                    }
                }

                // Same count as case 1 but over categories, giving how many categories the profile
                // has of that type.
                case 3: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("SELECT COUNT(*) FROM categories WHERE profileId = ? AND type = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        int categoryCount = 0;
                        if (statement.step()) {
                            categoryCount = (int) statement.getLong(0);
                        }
                        return Integer.valueOf(categoryCount);
                    } finally {
                        statement.close();
                    }
                }

                // Looks up the epg_cache row for one stream and returns its payload JSON with its
                // cache time, or null when none is stored.
                case 4: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("SELECT * FROM epg_cache WHERE profileId = ? AND streamId = ? LIMIT 1");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);

                        int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "profileId");
                        int _columnIndexOfStreamId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "streamId");
                        int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "payloadJson");
                        int _columnIndexOfCachedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "cachedAtMs");
                        EpgCacheEntry entry = null;
                        if (statement.step()) {
                            entry = new EpgCacheEntry(statement.getText(_columnIndexOfProfileId), statement.getText(_columnIndexOfStreamId), statement.getText(_columnIndexOfPayloadJson), statement.getLong(_columnIndexOfCachedAtMs));
                        }
                        return entry;
                    } finally {
                        statement.close();
                    }
                }

                // Fetches the episodes of one category; the type is fixed to 'episode' in the SQL.
                // Rows come ordered by addedTimestamp, then streamNum, then sortOrder. All
                // seventeen columns map in order into MediaItemEntity, with streamNum and
                // sortOrder narrowed to int and rating read as a double.
                case 5: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("SELECT * FROM media_items WHERE profileId = ? AND type = 'episode' AND categoryId = ? ORDER BY addedTimestamp, streamNum, sortOrder");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        int columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "profileId");
                        int columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "type");
                        int columnIndexOfItemId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "itemId");
                        int columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "title");
                        int columnIndexOfNormalizedTitle = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "normalizedTitle");
                        int columnIndexOfPoster = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "poster");
                        int columnIndexOfCategoryId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "categoryId");
                        int columnIndexOfCategoryName = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "categoryName");
                        int columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "streamUrl");
                        int columnIndexOfContainerExt = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "containerExt");
                        int columnIndexOfEpgId = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "epgId");
                        int columnIndexOfStreamNum = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "streamNum");
                        int columnIndexOfRating = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "rating");
                        int columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "year");
                        int columnIndexOfPlot = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "plot");
                        int columnIndexOfAddedTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "addedTimestamp");
                        int columnIndexOfSortOrder = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "sortOrder");
                        payload = new ArrayList();
                        while (statement.step()) {
                            ((ArrayList) payload).add(new MediaItemEntity(statement.getText(columnIndexOfProfileId), statement.getText(columnIndexOfType), statement.getText(columnIndexOfItemId), statement.getText(columnIndexOfTitle), statement.getText(columnIndexOfNormalizedTitle), statement.getText(columnIndexOfPoster), statement.getText(columnIndexOfCategoryId), statement.getText(columnIndexOfCategoryName), statement.getText(columnIndexOfStreamUrl), statement.getText(columnIndexOfContainerExt), statement.getText(columnIndexOfEpgId), (int) statement.getLong(columnIndexOfStreamNum), statement.getDouble(columnIndexOfRating), statement.getText(columnIndexOfYear), statement.getText(columnIndexOfPlot), statement.getLong(columnIndexOfAddedTimestamp), (int) statement.getLong(columnIndexOfSortOrder)));
                        }
                        return payload;
                    } finally {
                        statement.close();
                    }
                }

                // Deletes every media_items row of the type for the profile. step runs the
                // statement once and its result is ignored, so zero matching rows is not an error.
                case 6: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("DELETE FROM media_items WHERE profileId = ? AND type = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }

                // Same delete as case 6, applied to media_search_fts.
                case 7: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("DELETE FROM media_search_fts WHERE profileId = ? AND type = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }

                // Same delete over categories. Run in turn, cases 6 to 8 clear a profile's media,
                // search rows and categories of one type.
                case 8: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("DELETE FROM categories WHERE profileId = ? AND type = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }

                // Moves media_items rows from the old id in the second string to the new id in
                // profileId. The binding order matches the other cases even though the meaning of
                // the two strings swaps.
                case 9: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("UPDATE media_items SET profileId = ? WHERE profileId = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }

                // Reached for queryType 10 or any value outside 0 to 9; moves media_search_fts
                // rows between profile ids the same way as case 9.
                default: {
                    SQLiteConnection connection = (SQLiteConnection) receiver;
                    SQLiteStatement statement = connection.prepare("UPDATE media_search_fts SET profileId = ? WHERE profileId = ?");
                    try {
                        statement.bindText(1, this.profileId);
                        statement.bindText(2, this.type);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
            }
        } catch (Throwable thrown) {
            // This catch sits outside every try/finally, so the statement is already closed when
            // an error gets here. Errors from prepare, which runs before its try, arrive
            // here too.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged even when it is checked. The
        // RuntimeException return type only lets callers write throw rethrow(...); the method
        // never returns normally.
        throw (T) thrown;
    }
}
