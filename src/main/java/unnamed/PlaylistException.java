/*
 * A rejected playlist or account link: an IOException whose message is shown to the user.
 */
package unnamed;

import java.io.IOException;

public class PlaylistException extends IOException {
    public PlaylistException(String message, int code) {
        super(message);
    }

    public PlaylistException(String message) {
        this(message, 0);
    }
}
