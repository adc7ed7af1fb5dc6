/*
 * Gives the device-check dialog and the player controller the activity they work in.
 */
package unnamed;

import io.deem.cinema.CinemaActivity;

public class CinemaHost {
    public final CinemaActivity activity;

    public CinemaHost(CinemaActivity activity) {
        this.activity = activity;
    }
}
