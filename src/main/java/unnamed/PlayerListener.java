/*
 * Turns the player's events into the controller's reports: buffering (with a stall watchdog),
 * playing or paused, ended, and on errors a reconnect, up to three, before the error is reported.
 */
package unnamed;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class PlayerListener implements Player.Listener {
    /**
     * How long uninterrupted buffering may last before bufferTick checks for a stall.
     */
    public static final long STALL_MS = 20000L;
    public static final int MAX_RECONNECTS = 3;

    public final PlayerController controller;

    public PlayerListener(PlayerController controller) {
        this.controller = controller;
    }

    /**
     * While reconnectAttempts is below MAX_RECONNECTS a reconnect is scheduled. Otherwise the
     * counter is reset, so a later stream gets its own attempts, and the error is reported with
     * the screen allowed to turn off.
     */
    public static void streamFailed(PlayerController controller, String reason) {
        if (controller.reconnectAttempts < MAX_RECONNECTS) {
            controller.scheduleReconnect(reason);
        } else {
            controller.reconnectAttempts = 0;
            controller.reportError("تعذر تشغيل البث حالياً");
            controller.keepScreenOn(false);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        PlayerController c = controller;
        // Every state change first cancels the pending stall check, so bufferTick runs only after
        // STALL_MS of buffering with no state change between.
        c.mainHandler.removeCallbacks(c.bufferTick);
        if (state == Player.STATE_BUFFERING) {
            c.reportState("buffering", "جاري تحميل البث…");
            c.mainHandler.postDelayed(c.bufferTick, STALL_MS);
        } else if (state == Player.STATE_READY) {
            // A successful start resets the count, so the limit applies only to failures with no
            // READY between them.
            c.reconnectAttempts = 0;
        } else if (state == Player.STATE_ENDED) {
            // The final position is reported before "ended", with true marking it as the last
            // report.
            PlayerController.reportPosition(c, true);
            c.reportState("ended", "");
            c.keepScreenOn(false);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        PlayerController c = controller;
        // playing or paused is reported only in READY, so a pause during buffering or after the
        // end does not overwrite those states.
        if (c.exoPlayer != null && c.exoPlayer.getPlaybackState() == Player.STATE_READY) {
            c.reportState(isPlaying ? "playing" : "paused", "");
        }
        // Each switch to playing restarts the position reports.
        if (isPlaying) c.startPositionTicks();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Every player error takes the same reconnect path, whatever its error code.
        streamFailed(controller, "انقطع الاتصال بالبث");
    }
}
