/*
 * Small callbacks of the bridge: 2 asks the device-check dialog for a check, 15 counts a latch
 * down once the player has stopped and saved.
 */
package unnamed;

import io.deem.cinema.Bridge;
import io.deem.cinema.CinemaActivity;

import java.util.concurrent.CountDownLatch;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                CinemaActivity activity = (CinemaActivity) ((Bridge) target).mActivity;
                if (activity.dialogHelper != null) activity.dialogHelper.requestCheck(null, true);
                break;
            }
            case 15:
                ((CountDownLatch) target).countDown();
                break;
        }
    }
}
