/*
 * Mutes or unmutes the player; the muted flag goes out with the next time and state reports.
 */
package unnamed;

public final class MuteTask implements Runnable {
    public final PlayerController player;
    public final boolean muted;

    public MuteTask(PlayerController player, boolean muted) {
        this.player = player;
        this.muted = muted;
    }

    @Override
    public void run() {
        player.muted = muted;
        if (player.exoPlayer != null) player.exoPlayer.setVolume(muted ? 0f : 1f);
    }
}
