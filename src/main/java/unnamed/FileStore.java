/*
 * Where the app keeps files it can rebuild: the cache folder the poster cache writes into.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public final class FileStore {
    public final File cacheDir;

    public FileStore(Context context) {
        this.cacheDir = context.getCacheDir();
    }
}
