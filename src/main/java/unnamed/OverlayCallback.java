/*
 * Told by the intro overlay when it ends: marks the intro done and shows the web view, unless the
 * device-check panel has hidden it. Also serves the device-check dialog as its host.
 */
package unnamed;

import android.view.View;

import io.deem.cinema.CinemaActivity;

public final class OverlayCallback extends CinemaHost implements Runnable {

    public OverlayCallback(CinemaActivity activity) {
        super(activity);
    }

    @Override
    public void run() {
        activity.introCompleted = true;
        if (activity.webView != null && !activity.pendingRestore) {
            activity.webView.setVisibility(View.VISIBLE);
        }
    }
}
