/*
 * Runs one action chosen by index. Only index 12 acts: it finishes target, which must then be an
 * Activity.
 */
package unnamed;

import android.app.Activity;

public final class IndexedAction implements Runnable {

    public final int index;
    public final Object target;

    public IndexedAction(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void run() {
        switch (index) {
            case 12:
                ((Activity) target).finish();
                break;
        }
    }
}
