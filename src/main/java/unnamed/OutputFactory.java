/*
 * Builds an Output from a source and a long value; release does nothing unless overridden.
 */
package unnamed;

public interface OutputFactory {

    Output createOutput(OutputSource source, long timestampToCount);

    default void release() {}
}
