/*
 * What the page asks of the activity, run on the main thread: 0 the page is ready (keys and
 * events go to it from now on), 1 full screen on or off, 2 quit.
 */
package unnamed;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import io.deem.cinema.Bridge;
import io.deem.cinema.CinemaActivity;

public final class HostAction implements Runnable {
    public final Bridge bridge;
    public final int kind;
    public final boolean fullscreen;

    public HostAction(Bridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
        // Ignored for kinds 0 and 2.
        this.fullscreen = false;
    }

    public HostAction(Bridge bridge, boolean fullscreen) {
        this.bridge = bridge;
        // This constructor always means kind 1, the full-screen toggle.
        this.kind = 1;
        this.fullscreen = fullscreen;
    }

    @Override
    public void run() {
        // The cast requires bridge.mActivity to be a CinemaActivity.
        CinemaActivity activity = (CinemaActivity) bridge.mActivity;
        switch (kind) {
            case 0: {
                CinemaWebView webView = activity.webView;
                if (webView != null) {
                    // From here isReady() returns true until the view is destroyed.
                    webView.ready = true;
                    webView.requestFocus();
                }
                break;
            }
            case 1:
                if (fullscreen) {
                    activity.hideSystemUi(true);
                } else {
                    View decor = activity.getWindow().getDecorView();
                    // Leaving full screen shows the system bars again and clears uiHidden so the
                    // activity's flag matches the window.
                    new WindowInsetsControllerCompat(activity.getWindow(), decor).show(WindowInsetsCompat.Type.systemBars());
                    activity.uiHidden = false;
                }
                break;
            // Any kind other than 0, 1 or 2 does nothing.
            case 2:
                activity.finish();
                break;
        }
    }
}
