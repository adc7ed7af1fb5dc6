/*
 * Click listener that, for index 0, runs the target as a Runnable; any other index ignores the
 * click, and a non-Runnable target throws ClassCastException.
 */
package unnamed;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {

    public final int index;
    public final Object target;

    public RunnableClickListener(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 0:
                ((Runnable) target).run();
                break;
        }
    }
}
