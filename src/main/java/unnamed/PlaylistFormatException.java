/*
 * A PlaylistException for input that is missing or malformed before any network use.
 */
package unnamed;

public class PlaylistFormatException extends PlaylistException {
    public PlaylistFormatException(String message, int code) {
        super(message, code);
    }
}
