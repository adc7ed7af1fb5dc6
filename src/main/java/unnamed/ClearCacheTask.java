/*
 * Clears the web view's cache on the main thread for the bridge, recording a failure and always
 * counting the latch down.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ClearCacheTask implements Runnable {
    public final CinemaWebView webView;
    public final AtomicReference<Throwable> failure;
    public final CountDownLatch latch;

    public ClearCacheTask(CinemaWebView webView, AtomicReference<Throwable> failure, CountDownLatch latch) {
        this.webView = webView;
        this.failure = failure;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            webView.clearCache(true);
        } catch (Throwable t) {
            failure.set(t);
        } finally {
            latch.countDown();
        }
    }
}
