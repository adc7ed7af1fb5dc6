/*
 * Throw helper for the bridge: raises an IOException with the given message.
 */
package unnamed;

import java.io.IOException;

public final class IoErrors {
    private IoErrors() {
    }

    public static void failed(String message) throws IOException {
        throw new IOException(message);
    }
}
