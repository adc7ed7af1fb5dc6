/*
 * The layout work LayoutChangeListener posts for a ControlLayoutManager: kind 1 applies the compact
 * flag, kind 2 a change of width.
 */
package unnamed;

public final class ControlLayoutTask implements Runnable {
    public final ControlLayoutManager target;
    public final int kind;

    public ControlLayoutTask(ControlLayoutManager target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            target.updateLayoutForSizeChange();
        } else {
            target.onLayoutWidthChanged();
        }
    }
}
