/*
 * Holds a fixed pool of four threads made by the default thread factory, plus one untyped value slot.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    public final ExecutorService executor = Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
    public Object value;

    public ExecutorHolder() {
        super();
    }
}
