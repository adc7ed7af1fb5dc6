/*
 * Holds a fixed pool of four threads made by PoolThreadFactory, plus one untyped value slot.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder extends CertificateChainCleaner2 {
    public final ExecutorService executor = Executors.newFixedThreadPool(4, new PoolThreadFactory());
    public Object value;

    public ExecutorHolder() {
        super();
    }
}
