/*
 * The layout work LayoutChangeListener posts for an ml0: kind 1 applies the compact flag, kind 2
 * a change of width.
 */
package unnamed;

public final class il0 implements Runnable {
    public final ml0 target;
    public final int kind;

    public il0(ml0 target, int kind) {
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
