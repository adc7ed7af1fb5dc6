/*
 * Wraps the CinemaActivity so other objects can reach it through one field.
 */
package unnamed;

import io.deem.cinema.CinemaActivity;

public class CinemaHost {

    public final CinemaActivity activity;

    public CinemaHost(CinemaActivity activity) {
        this.activity = activity;
    }
}
