/*
 * Poster images kept in memory (an LRU sized in bytes) and as .webp files in a cache folder, filled
 * ahead of time by PosterPrefetchTask on its own coroutine scope.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;
import okhttp3.OkHttpClient;

public final class PosterImageCache {
    public final LruCache<String, Bitmap> memoryCache;
    public final File directory;
    public final OkHttpClient client;
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));

    public PosterImageCache(FileStore files, OkHttpClient client) {
        this.directory = new File(files.cacheDir, "posters");
        this.directory.mkdirs();
        this.client = client;
        this.memoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 16, 32L << 20)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** The file cache key of a poster URL: its SHA-256 in hex, after the L (live) or V prefix. */
    public static String cacheKey(String url, String prefix) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder(prefix);
        for (byte b : digest) {
            key.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return key.toString();
    }

    /** Empties the memory cache and deletes the poster files, returning the bytes freed on disk. */
    public long deleteAll() {
        memoryCache.evictAll();
        long deleted = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                long length = file.length();
                if (file.delete()) deleted += length;
            }
        }
        return deleted;
    }
}
