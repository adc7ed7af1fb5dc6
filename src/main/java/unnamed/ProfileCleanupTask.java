/*
 * Runs one of five per-profile deletions against a Database, or joins two strings, as chosen by
 * classId. Cases 0 to 4 each compile a DELETE on one table (categories, media_search_fts,
 * epg_cache, media_items, sync_metadata) with profileId bound as the only parameter, run it and
 * return UnitValue.INSTANCE. Any other classId treats the input as a String and combines it with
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
    public final int classId;
    public final String profileId;

    public ProfileCleanupTask(int i, String str) {
        this.classId = i;
        this.profileId = str;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            int i = this.classId;
            Unit unitValue = Unit.INSTANCE;
            String str = this.profileId;
            switch (i) {
                case 0:
                    SQLiteConnection database = (SQLiteConnection) obj;
                    // Throws NullPointerException if no database was passed, before any statement
                    // is compiled.
                    database.getClass();
                    // The placeholder keeps profileId a bound value rather than part of the SQL
                    // text, so quotes inside it need no escaping.
                    SQLiteStatement compileStatement = database.prepare("DELETE FROM categories WHERE profileId = ?");
                    try {
                        compileStatement.bindText(1, str);
                        compileStatement.step();
                        // The finally block closes the statement both on return and when binding
                        // or executing throws.
                        return unitValue;
                    } finally {
                        compileStatement.close();
                    }
                case 1:
                    SQLiteConnection database2 = (SQLiteConnection) obj;
                    database2.getClass();
                    SQLiteStatement compileStatement2 = database2.prepare("DELETE FROM media_search_fts WHERE profileId = ?");
                    try {
                        compileStatement2.bindText(1, str);
                        compileStatement2.step();
                        return unitValue;
                    } finally {
                        compileStatement2.close();
                    }
                case 2:
                    SQLiteConnection database3 = (SQLiteConnection) obj;
                    database3.getClass();
                    SQLiteStatement compileStatement3 = database3.prepare("DELETE FROM epg_cache WHERE profileId = ?");
                    try {
                        compileStatement3.bindText(1, str);
                        compileStatement3.step();
                        return unitValue;
                    } finally {
                        compileStatement3.close();
                    }
                case 3:
                    SQLiteConnection database4 = (SQLiteConnection) obj;
                    database4.getClass();
                    SQLiteStatement compileStatement4 = database4.prepare("DELETE FROM media_items WHERE profileId = ?");
                    try {
                        compileStatement4.bindText(1, str);
                        compileStatement4.step();
                        return unitValue;
                    } finally {
                        compileStatement4.close();
                    }
                case 4:
                    SQLiteConnection database5 = (SQLiteConnection) obj;
                    database5.getClass();
                    SQLiteStatement compileStatement5 = database5.prepare("DELETE FROM sync_metadata WHERE profileId = ?");
                    try {
                        compileStatement5.bindText(1, str);
                        compileStatement5.step();
                        return unitValue;
                    } finally {
                        compileStatement5.close();
                    }
                default:
                    String str2 = (String) obj;
                    str2.getClass();
                    // For input the isBlank check accepts, the longer string wins and ties keep
                    // the input: lengths 3 against 2 return the input, 1 against 2 return
                    // profileId.
                    if (StringsKt.isBlank(str2)) {
                        if (str2.length() >= str.length()) {
                            return str2;
                        }
                        return str;
                    }
                    // Input that is not blank is appended after profileId, so "ab" and "x" give
                    // "abx".
                    return str.concat(str2);
            }
        } catch (Throwable throwable) {
            // Every throwable, checked or not, leaves execute unchanged and undeclared.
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
