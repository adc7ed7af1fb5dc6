/*
 * Contract exposing total bytes, a settable listener, and non-optional default.
 */
package unnamed;

public interface UpdateListener {
    long getTotalBytes();
    UpdateSource getListener();
    void setListener(UpdateSource listener);
    default boolean isOptional() {
        return false;
    }
}
