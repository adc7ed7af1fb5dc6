/*
 * Stand-in for media3-ui's private control layout manager: the control view a, its centre
 * controls c, bottom bar d, time view i and overflow button k, and the compact (minimal) flag A.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class ml0 {
    public final View a;
    public final View c;
    public final View d;
    public final View i;
    public final View k;
    public boolean A;

    public ml0(View controlView, View centerControls, View bottomBar, View timeView, View overflowButton) {
        this.a = controlView;
        this.c = centerControls;
        this.d = bottomBar;
        this.i = timeView;
        this.k = overflowButton;
    }

    /** The view's width with its horizontal margins; 0 for no view. */
    public static int c(View view) {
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
        if (d != null) {
            d.setVisibility(A ? View.GONE : View.VISIBLE);
        }
    }

    /** The overflow button shows when the time view is wider than the control view's content. */
    public void onLayoutWidthChanged() {
        if (k != null) {
            int width = a.getWidth() - a.getPaddingLeft() - a.getPaddingRight();
            k.setVisibility(c(i) > width ? View.VISIBLE : View.GONE);
        }
    }
}
