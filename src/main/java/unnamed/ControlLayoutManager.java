/*
 * Stand-in for media3-ui's private control layout manager: the control view, its centre controls,
 * bottom bar, time view and overflow button, and the compact (minimal) flag.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class ControlLayoutManager {
    public final View controlView;
    public final View centerControls;
    public final View bottomBar;
    public final View timeView;
    public final View overflowButton;
    public boolean compact;

    public ControlLayoutManager(View controlView, View centerControls, View bottomBar, View timeView, View overflowButton) {
        this.controlView = controlView;
        this.centerControls = centerControls;
        this.bottomBar = bottomBar;
        this.timeView = timeView;
        this.overflowButton = overflowButton;
    }

    /** The view's width with its horizontal margins; 0 for no view. */
    public static int widthWithMargins(View view) {
        if (view == null) {
            return 0;
        }
        int width = view.getWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            width += ((ViewGroup.MarginLayoutParams) params).leftMargin + ((ViewGroup.MarginLayoutParams) params).rightMargin;
        }
        return width;
    }

    /** In compact mode only the centre controls show; the bottom bar is hidden. */
    public void updateLayoutForSizeChange() {
        if (bottomBar != null) {
            bottomBar.setVisibility(compact ? View.GONE : View.VISIBLE);
        }
    }

    /** The overflow button shows when the time view is wider than the control view's content. */
    public void onLayoutWidthChanged() {
        if (overflowButton != null) {
            int width = controlView.getWidth() - controlView.getPaddingLeft() - controlView.getPaddingRight();
            overflowButton.setVisibility(widthWithMargins(timeView) > width ? View.VISIBLE : View.GONE);
        }
    }
}
