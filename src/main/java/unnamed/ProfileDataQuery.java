/*
 * Runs one of eleven fixed SQL statements, chosen by queryType, on the Database passed to invoke.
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
    public ProfileDataQuery(int i, String str, String str2) {
        this.queryType = i;
        this.profileId = str;
        this.type = str2;

    }

    /**
     * Every branch casts the receiver to Database, so any other receiver throws
     * ClassCastException, which the outer catch rethrows as is.
     */
    @Override // unnamed.Transformer
    public final Object invoke(Object receiver) {
        try {
            Object payload;
            switch (this.queryType) {
                // Reads one sync_metadata row for a profile and section. Column positions are
                // found by name before stepping, and a single step either fills a CacheEntry or
                // leaves it null. itemCount is read as a long and narrowed to int.
                case 0: {
                    SQLiteConnection __db = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt = __db.prepare("SELECT * FROM sync_metadata WHERE profileId = ? AND section = ? LIMIT 1");
                    try {
                        _stmt.bindText(1, this.profileId);
                        _stmt.bindText(2, this.type);

                        int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
                        int _columnIndexOfSection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "section");
                        int _columnIndexOfLastSyncedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastSyncedAtMs");
                        int _columnIndexOfEtag = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "etag");
                        int _columnIndexOfLastModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastModified");
                        int _columnIndexOfContentHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "contentHash");
                        int _columnIndexOfItemCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "itemCount");
                        CacheEntry cacheEntry = null;
                        // LIMIT 1 plus one step means only the first matching row is ever read.
                        if (_stmt.step()) {
                            String string = _stmt.getText(_columnIndexOfProfileId);
                            String string2 = _stmt.getText(_columnIndexOfSection);
                            long j = _stmt.getLong(_columnIndexOfLastSyncedAtMs);
                            String string3 = _stmt.getText(_columnIndexOfEtag);
                            String string4 = _stmt.getText(_columnIndexOfLastModified);
                            String string5 = _stmt.getText(_columnIndexOfContentHash);
                            int i = (int) _stmt.getLong(_columnIndexOfItemCount);
                            cacheEntry = new CacheEntry(string, string2, j, string3, string4, string5, i);
                        }
                        return cacheEntry;
                    } finally {
                        _stmt.close();
                    }
                }

                // Counts media_items of one type for the profile. A COUNT query yields one row;
                // the 0 default covers a step that returns false, and the long is narrowed to int.
                case 1: {
                    SQLiteConnection __db2 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt2 = __db2.prepare("SELECT COUNT(*) FROM media_items WHERE profileId = ? AND type = ?");
                    try {
                        _stmt2.bindText(1, this.profileId);
                        _stmt2.bindText(2, this.type);
                        int totalCount = 0;
                        if (_stmt2.step()) {
                            int i2 = (int) _stmt2.getLong(0);
                            totalCount = i2;
                        }
                        return Integer.valueOf(totalCount);
                    } finally {
                        _stmt2.close();
                    }
                }

                // Lists the profile's categories of one type in ascending sortOrder. No rows give
                // an empty list, never null.
                case 2: {
                    SQLiteConnection db = (SQLiteConnection) receiver;
                    SQLiteStatement statement = db.prepare("SELECT * FROM categories WHERE profileId = ? AND type = ? ORDER BY sortOrder ASC");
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
                    SQLiteConnection __db2 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt2 = __db2.prepare("SELECT COUNT(*) FROM categories WHERE profileId = ? AND type = ?");
                    try {
                        _stmt2.bindText(1, this.profileId);
                        _stmt2.bindText(2, this.type);
                        int categoryCount = 0;
                        if (_stmt2.step()) {
                            int i2 = (int) _stmt2.getLong(0);
                            categoryCount = i2;
                        }
                        return Integer.valueOf(categoryCount);
                    } finally {
                        _stmt2.close();
                    }
                }

                // Looks up the epg_cache row for one stream and returns its payload JSON with its
                // cache time, or null when none is stored.
                case 4: {
                    SQLiteConnection __db3 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt3 = __db3.prepare("SELECT * FROM epg_cache WHERE profileId = ? AND streamId = ? LIMIT 1");
                    try {
                        _stmt3.bindText(1, this.profileId);
                        _stmt3.bindText(2, this.type);

                        int _columnIndexOfProfileId2 = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt3, "profileId");
                        int _columnIndexOfStreamId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt3, "streamId");
                        int _columnIndexOfPayloadJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt3, "payloadJson");
                        int _columnIndexOfCachedAtMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt3, "cachedAtMs");
                        EpgCacheEntry entry = null;
                        if (_stmt3.step()) {
                            String string6 = _stmt3.getText(_columnIndexOfProfileId2);
                            String string7 = _stmt3.getText(_columnIndexOfStreamId);
                            String string8 = _stmt3.getText(_columnIndexOfPayloadJson);
                            long j2 = _stmt3.getLong(_columnIndexOfCachedAtMs);
                            entry = new EpgCacheEntry(string6, string7, string8, j2);
                        }
                        return entry;
                    } finally {
                        _stmt3.close();
                    }
                }

                // Fetches the episodes of one category; the type is fixed to 'episode' in the SQL.
                // Rows come ordered by addedTimestamp, then streamNum, then sortOrder. All
                // seventeen columns map in order into MediaItemEntity, with streamNum and
                // sortOrder narrowed to int and rating read as a double.
                case 5: {
                    SQLiteConnection db2 = (SQLiteConnection) receiver;
                    SQLiteStatement statement2 = db2.prepare("SELECT * FROM media_items WHERE profileId = ? AND type = 'episode' AND categoryId = ? ORDER BY addedTimestamp, streamNum, sortOrder");
                    try {
                        statement2.bindText(1, this.profileId);
                        statement2.bindText(2, this.type);
                        int columnIndexOfProfileId2 = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "profileId");
                        int columnIndexOfType2 = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "type");
                        int columnIndexOfItemId = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "itemId");
                        int columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "title");
                        int columnIndexOfNormalizedTitle = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "normalizedTitle");
                        int columnIndexOfPoster = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "poster");
                        int columnIndexOfCategoryId2 = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "categoryId");
                        int columnIndexOfCategoryName = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "categoryName");
                        int columnIndexOfStreamUrl = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "streamUrl");
                        int columnIndexOfContainerExt = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "containerExt");
                        int columnIndexOfEpgId = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "epgId");
                        int columnIndexOfStreamNum = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "streamNum");
                        int columnIndexOfRating = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "rating");
                        int columnIndexOfYear = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "year");
                        int columnIndexOfPlot = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "plot");
                        int columnIndexOfAddedTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "addedTimestamp");
                        int columnIndexOfSortOrder2 = SQLiteStatementUtil.getColumnIndexOrThrow(statement2, "sortOrder");
                        payload = new ArrayList();
                        while (statement2.step()) {
                            ((ArrayList) payload).add(new MediaItemEntity(statement2.getText(columnIndexOfProfileId2), statement2.getText(columnIndexOfType2), statement2.getText(columnIndexOfItemId), statement2.getText(columnIndexOfTitle), statement2.getText(columnIndexOfNormalizedTitle), statement2.getText(columnIndexOfPoster), statement2.getText(columnIndexOfCategoryId2), statement2.getText(columnIndexOfCategoryName), statement2.getText(columnIndexOfStreamUrl), statement2.getText(columnIndexOfContainerExt), statement2.getText(columnIndexOfEpgId), (int) statement2.getLong(columnIndexOfStreamNum), statement2.getDouble(columnIndexOfRating), statement2.getText(columnIndexOfYear), statement2.getText(columnIndexOfPlot), statement2.getLong(columnIndexOfAddedTimestamp), (int) statement2.getLong(columnIndexOfSortOrder2)));
                        }
                        return payload;
                    } finally {
                        statement2.close();
                    }
                }

                // Deletes every media_items row of the type for the profile. step runs the
                // statement once and its result is ignored, so zero matching rows is not an error.
                case 6: {
                    SQLiteConnection __db4 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt4 = __db4.prepare("DELETE FROM media_items WHERE profileId = ? AND type = ?");
                    try {
                        _stmt4.bindText(1, this.profileId);
                        _stmt4.bindText(2, this.type);
                        _stmt4.step();
                        return Unit.INSTANCE;
                    } finally {
                        _stmt4.close();
                    }
                }

                // Same delete as case 6, applied to media_search_fts.
                case 7: {
                    SQLiteConnection __db4 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt4 = __db4.prepare("DELETE FROM media_search_fts WHERE profileId = ? AND type = ?");
                    try {
                        _stmt4.bindText(1, this.profileId);
                        _stmt4.bindText(2, this.type);
                        _stmt4.step();
                        return Unit.INSTANCE;
                    } finally {
                        _stmt4.close();
                    }
                }

                // Same delete over categories. Run in turn, cases 6 to 8 clear a profile's media,
                // search rows and categories of one type.
                case 8: {
                    SQLiteConnection __db4 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt4 = __db4.prepare("DELETE FROM categories WHERE profileId = ? AND type = ?");
                    try {
                        _stmt4.bindText(1, this.profileId);
                        _stmt4.bindText(2, this.type);
                        _stmt4.step();
                        return Unit.INSTANCE;
                    } finally {
                        _stmt4.close();
                    }
                }

                // Moves media_items rows from the old id in the second string to the new id in
                // profileId. The binding order matches the other cases even though the meaning of
                // the two strings swaps.
                case 9: {
                    SQLiteConnection __db4 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt4 = __db4.prepare("UPDATE media_items SET profileId = ? WHERE profileId = ?");
                    try {
                        _stmt4.bindText(1, this.profileId);
                        _stmt4.bindText(2, this.type);
                        _stmt4.step();
                        return Unit.INSTANCE;
                    } finally {
                        _stmt4.close();
                    }
                }

                // Reached for queryType 10 or any value outside 0 to 9; moves media_search_fts
                // rows between profile ids the same way as case 9.
                default: {
                    SQLiteConnection __db4 = (SQLiteConnection) receiver;
                    SQLiteStatement _stmt4 = __db4.prepare("UPDATE media_search_fts SET profileId = ? WHERE profileId = ?");
                    try {
                        _stmt4.bindText(1, this.profileId);
                        _stmt4.bindText(2, this.type);
                        _stmt4.step();
                        return Unit.INSTANCE;
                    } finally {
                        _stmt4.close();
                    }
                }
            }
        } catch (Throwable thrown) {
            // This catch sits outside every try/finally, so the statement is already closed when
            // an error gets here. Errors from prepareStatement, which runs before its try, arrive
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
