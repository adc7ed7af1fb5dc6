/*
 * One reconnect attempt: loads the stream again from the position it had.
 */
package unnamed;

public final class ReconnectTask implements Runnable {
    public final PlayerController controller;
    public final String url;
    public final long positionMs;

    public ReconnectTask(PlayerController controller, String url, long positionMs) {
        this.controller = controller;
        this.url = url;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        controller.reconnectTask = null;
        controller.startPlayback(url, positionMs, controller.profileStore.getPlayerSettings());
    }
}
