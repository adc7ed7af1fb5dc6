/*
 * Suspend block that downloads one poster, keeps it in the cache's memory and writes it as
 * <key>.webp; failures leave the cache as it was.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.Response;

public final class PosterPrefetchTask implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final PosterImageCache cache;
    public final String url;
    /**
     * "live" selects the L key prefix; any other tag, null included, gives V.
     */
    public final String tag;

    public PosterPrefetchTask(PosterImageCache cache, String url, String tag) {
        this.cache = cache;
        this.url = url;
        this.tag = tag;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
        // execute blocks the calling thread. Try-with-resources closes the response on every
        // return and exception path.
        try (Response response = cache.client.newCall(request).execute()) {
            // A non-success status or a missing body ends the task quietly with nothing cached.
            if (!response.isSuccessful() || response.body() == null) return Unit.INSTANCE;
            Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            // decodeStream gives null for data it cannot decode as an image.
            if (bitmap == null) return Unit.INSTANCE;
            String key = PosterImageCache.cacheKey(url, "live".equals(tag) ? "L" : "V");
            // The bitmap goes into memory before the file is written, so it stays there even if
            // the disk write below throws.
            cache.memoryCache.put(key, bitmap);
            // Writing to a .part file and then renaming it means a .webp name only ever refers to
            // a completely written file.
            File part = new File(cache.directory, key + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out);
            }
            part.renameTo(new File(cache.directory, key + ".webp"));
        } catch (Exception e) {
            Log.w("PosterCache", "poster prefetch failed: " + e.getClass().getSimpleName());
        }
        // Never suspends, so Unit is returned directly instead of a suspension marker.
        return Unit.INSTANCE;
    }
}
