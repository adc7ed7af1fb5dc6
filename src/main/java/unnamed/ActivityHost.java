/*
 * The host the bridge is built with: the activity that owns the web view. The bridge reads the
 * activation answer and the intro state from it.
 */
package unnamed;

public interface ActivityHost {
}
