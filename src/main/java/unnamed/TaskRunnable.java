/*
 * Posted work for the activity and the player: 4 applies the device-mode orientation, 8 the
 * player's aspect ratio, 9 stops playback (forced progress save, player stopped and hidden) and
 * then runs the given callback after the save.
 */
package unnamed;

import android.view.View;

import io.deem.cinema.Bridge;
import io.deem.cinema.CinemaActivity;

public final class TaskRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public TaskRunnable(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                ((CinemaActivity) ((Bridge) owner).mActivity).applyOrientation((String) arg);
                break;
            case 8:
                ((PlayerController) owner).applyResizeMode((String) arg);
                break;
            case 9: {
                PlayerController player = (PlayerController) owner;
                // The forced save comes before the player is stopped and before itemJson and
                // streamUrl are cleared below.
                player.reportProgress(true);
                // A pending reconnect would call startPlayback again, so it and both repeating
                // ticks are cancelled before the stop.
                player.cancelReconnect();
                player.reconnectPending = false;
                player.mainHandler.removeCallbacks(player.positionTick);
                player.mainHandler.removeCallbacks(player.bufferTick);
                // exoPlayer may be null; stop alone keeps the media items, so they are cleared to
                // leave the player empty.
                if (player.exoPlayer != null) {
                    player.exoPlayer.stop();
                    player.exoPlayer.clearMediaItems();
                }
                if (player.playerView != null) player.playerView.setVisibility(View.GONE);
                player.itemJson = null;
                player.streamUrl = null;
                if (player.cinemaActivity != null) player.cinemaActivity.setPlayerTransparent(false);
                player.keepScreenOn(false);
                Runnable callback = (Runnable) arg;
                if (callback != null) {
                    // Once the executor is shut down, execute would reject the task, so the
                    // callback runs directly on this thread instead.
                    if (player.executor.isShutdown()) callback.run();
                    else player.executor.execute(callback);
                }
                break;
            }
        }
    }
}
