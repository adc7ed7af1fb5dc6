/*
 * Runs one of five per-profile deletions against an SQLiteConnection, or joins two strings, as
 * chosen by table. Cases 0 to 4 each compile a DELETE on one table (categories, media_search_fts,
 * epg_cache, media_items, sync_metadata) with profileId bound as the only parameter, run it and
 * return Unit.INSTANCE. Any other table value treats the input as a String and combines it with
 * profileId. Checked exceptions from the statement calls are rethrown unchecked through
 * sneakyThrow.
 */
package unnamed;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class ProfileCleanupTask implements Function1 {
    public final int table;
    public final String profileId;

    public ProfileCleanupTask(int table, String profileId) {
        this.table = table;
        this.profileId = profileId;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (table) {
                case 0: {
                    SQLiteConnection connection = (SQLiteConnection) obj;
                    // The placeholder keeps profileId a bound value rather than part of the SQL
                    // text, so quotes inside it need no escaping.
                    SQLiteStatement statement = connection.prepare("DELETE FROM categories WHERE profileId = ?");
                    try {
                        statement.bindText(1, profileId);
                        statement.step();
                        // The finally block closes the statement both on return and when binding
                        // or executing throws.
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
                case 1: {
                    SQLiteConnection connection = (SQLiteConnection) obj;
                    SQLiteStatement statement = connection.prepare("DELETE FROM media_search_fts WHERE profileId = ?");
                    try {
                        statement.bindText(1, profileId);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
                case 2: {
                    SQLiteConnection connection = (SQLiteConnection) obj;
                    SQLiteStatement statement = connection.prepare("DELETE FROM epg_cache WHERE profileId = ?");
                    try {
                        statement.bindText(1, profileId);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
                case 3: {
                    SQLiteConnection connection = (SQLiteConnection) obj;
                    SQLiteStatement statement = connection.prepare("DELETE FROM media_items WHERE profileId = ?");
                    try {
                        statement.bindText(1, profileId);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
                case 4: {
                    SQLiteConnection connection = (SQLiteConnection) obj;
                    SQLiteStatement statement = connection.prepare("DELETE FROM sync_metadata WHERE profileId = ?");
                    try {
                        statement.bindText(1, profileId);
                        statement.step();
                        return Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
                default:
                    String input = (String) obj;
                    input.getClass();
                    // For input the isBlank check accepts, the longer string wins and ties keep
                    // the input: lengths 3 against 2 return the input, 1 against 2 return
                    // profileId.
                    if (StringsKt.isBlank(input)) {
                        if (input.length() >= profileId.length()) {
                            return input;
                        }
                        return profileId;
                    }
                    // Input that is not blank is appended after profileId, so "ab" and "x" give
                    // "abx".
                    return profileId.concat(input);
            }
        } catch (Throwable throwable) {
            // Every throwable, checked or not, leaves invoke unchanged and undeclared.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions from the statement calls without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
