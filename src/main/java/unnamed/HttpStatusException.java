/*
 * An IOException that carries an HTTP status code, so IOException handlers also catch it.
 */
package unnamed;

import java.io.IOException;

public final class HttpStatusException extends IOException {

    public final int code;

    public HttpStatusException(int code) {
        super("HTTP " + code);
        this.code = code;
    }
}
