/*
 * Supplies a value together with its Metadata.
 */
package unnamed;

public interface ValueProvider {
    Object getValue();

    Metadata getMetadata();
}
