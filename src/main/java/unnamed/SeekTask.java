/*
 * Seeks the player: 0 to an absolute position, 1 by a delta from the current one, kept within the
 * stream.
 */
package unnamed;

public final class SeekTask implements Runnable {
    public final PlayerController player;
    public final long value;
    public final int kind;

    public SeekTask(PlayerController player, long value, int kind) {
        this.player = player;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (player.exoPlayer == null) return;
        long target = kind == 1 ? player.exoPlayer.getCurrentPosition() + value : value;
        long duration = player.exoPlayer.getDuration();
        if (duration > 0) target = Math.min(target, duration);
        player.exoPlayer.seekTo(Math.max(0L, target));
    }
}
