/*
 * Runs one of five per-profile deletions against a Database, or joins two strings, as chosen by
 * classId. Cases 0 to 4 each compile a DELETE on one table (categories, media_search_fts,
 * epg_cache, media_items, sync_metadata) with profileId bound as the only parameter, run it and
 * return UnitValue.INSTANCE. Any other classId treats the input as a String and combines it with
 * profileId. Checked exceptions from the statement calls are rethrown unchecked through
 * sneakyThrow.
 */
package unnamed;

public final class ProfileCleanupTask implements Transformer {
    public final int classId;
    public final String profileId;

    public ProfileCleanupTask(int i, String str) {
        this.classId = i;
        this.profileId = str;
    }

    @Override
    public final Object execute(Object obj) {
        try {
            int i = this.classId;
            UnitValue unitValue = UnitValue.INSTANCE;
            String str = this.profileId;
            switch (i) {
                case 0:
                    Database database = (Database) obj;
                    // Throws NullPointerException if no database was passed, before any statement
                    // is compiled.
                    database.getClass();
                    // The placeholder keeps profileId a bound value rather than part of the SQL
                    // text, so quotes inside it need no escaping.
                    SqlStatement compileStatement = database.compileStatement("DELETE FROM categories WHERE profileId = ?");
                    try {
                        compileStatement.bindString(1, str);
                        compileStatement.executeUpdate();
                        // The finally block closes the statement both on return and when binding
                        // or executing throws.
                        return unitValue;
                    } finally {
                        compileStatement.close();
                    }
                case 1:
                    Database database2 = (Database) obj;
                    database2.getClass();
                    SqlStatement compileStatement2 = database2.compileStatement("DELETE FROM media_search_fts WHERE profileId = ?");
                    try {
                        compileStatement2.bindString(1, str);
                        compileStatement2.executeUpdate();
                        return unitValue;
                    } finally {
                        compileStatement2.close();
                    }
                case 2:
                    Database database3 = (Database) obj;
                    database3.getClass();
                    SqlStatement compileStatement3 = database3.compileStatement("DELETE FROM epg_cache WHERE profileId = ?");
                    try {
                        compileStatement3.bindString(1, str);
                        compileStatement3.executeUpdate();
                        return unitValue;
                    } finally {
                        compileStatement3.close();
                    }
                case 3:
                    Database database4 = (Database) obj;
                    database4.getClass();
                    SqlStatement compileStatement4 = database4.compileStatement("DELETE FROM media_items WHERE profileId = ?");
                    try {
                        compileStatement4.bindString(1, str);
                        compileStatement4.executeUpdate();
                        return unitValue;
                    } finally {
                        compileStatement4.close();
                    }
                case 4:
                    Database database5 = (Database) obj;
                    database5.getClass();
                    SqlStatement compileStatement5 = database5.compileStatement("DELETE FROM sync_metadata WHERE profileId = ?");
                    try {
                        compileStatement5.bindString(1, str);
                        compileStatement5.executeUpdate();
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
                    if (TextUtils2.isBlank(str2)) {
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
