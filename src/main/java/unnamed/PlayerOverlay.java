/*
 * The intro shown while the app starts: a full-screen container holding the OverlayView. It ends
 * on its own after a fixed time, leaves the screen and tells its callback.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.deem.cinema.CinemaActivity;

public final class PlayerOverlay implements Runnable {
    public static final long INTRO_MS = 1800L;

    public final FrameLayout container;
    public final OverlayView overlayView;
    public final OverlayCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile boolean released;

    public PlayerOverlay(CinemaActivity activity, OverlayCallback callback) {
        this.callback = callback;
        container = new FrameLayout(activity);
        overlayView = new OverlayView(activity);
        container.addView(overlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.postDelayed(this, INTRO_MS);
    }

    @Override
    public void run() {
        if (released) return;
        container.setVisibility(View.GONE);
        release();
        callback.run();
    }

    public void release() {
        released = true;
        overlayView.suspended = true;
        handler.removeCallbacks(this);
    }
}
