/*
 * Listens to the default network and has the activity report each change on the main thread.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.deem.cinema.CinemaActivity;

/**
 * The class is its own Runnable, so every callback posts this same instance and each network event
 * becomes one onNetworkStatus call.
 */
public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback implements Runnable {
    public final CinemaActivity activity;

    public ConnectivityCallback(CinemaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        // Posting moves the report onto activity.mainHandler, whatever thread delivered the
        // callback.
        activity.mainHandler.post(this);
    }

    @Override
    public void onLost(Network network) {
        activity.mainHandler.post(this);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        activity.mainHandler.post(this);
    }

    @Override
    public void run() {
        activity.onNetworkStatus();
    }
}
