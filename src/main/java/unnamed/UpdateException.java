/*
 * Checked exception whose message UpdateTask shows to the user when an update download fails.
 */
package unnamed;

public final class UpdateException extends Exception {

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
