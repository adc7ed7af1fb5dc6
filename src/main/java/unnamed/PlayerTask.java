/*
 * The controller's timed work on the main thread: 0 reports the position every second while an
 * item is loaded, 1 treats buffering that has not ended as a failed stream, 2 restarts the
 * position reports now.
 */
package unnamed;

import androidx.media3.common.Player;

public final class PlayerTask implements Runnable {
    public final PlayerController controller;
    public final int kind;

    public PlayerTask(PlayerController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        PlayerController c = controller;
        switch (kind) {
            case 0:
                PlayerController.reportPosition(c, false);
                if (c.exoPlayer != null && c.itemJson != null) {
                    c.mainHandler.removeCallbacks(this);
                    c.mainHandler.postDelayed(this, 1000L);
                }
                break;
            case 1:
                if (c.exoPlayer != null && c.exoPlayer.getPlaybackState() == Player.STATE_BUFFERING
                        && c.bufferingSupplier.getAsBoolean()) {
                    PlayerListener.streamFailed(c, "توقف تحميل البث");
                }
                break;
            case 2:
                c.mainHandler.removeCallbacks(c.positionTick);
                c.mainHandler.post(c.positionTick);
                break;
        }
    }
}
