/*
 * Supplies a value together with its Metadata.
 */
package unnamed;

import androidx.media3.common.Metadata;

public interface ValueProvider {
    Object getValue();

    Metadata getMetadata();
}
