/*
 * Media keys from the page: 3 plays, 4 pauses.
 */
package unnamed;

public final class MediaTask implements Runnable {
    public final PlayerController player;
    public final int kind;

    public MediaTask(PlayerController player, int kind) {
        this.player = player;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 3 sets play-when-ready to true; 4 or any other kind pauses. Nothing happens
        // before a player exists.
        if (player.exoPlayer != null) player.exoPlayer.setPlayWhenReady(kind == 3);
    }
}
