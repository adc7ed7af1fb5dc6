/*
 * Stand-in for media3-ui PlayerControlView's private settings popup handling: the control view
 * (width and height from its layout) with the settings popup r, kept s pixels inside its edges.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class hl0 extends FrameLayout {
    public final PopupWindow r;
    public final int s;

    public hl0(Context context, PopupWindow settingsWindow, int settingsWindowMargin) {
        super(context);
        this.r = settingsWindow;
        this.s = settingsWindowMargin;
    }

    /** Fits the popup to its content, but no larger than this view less the margins. */
    public void q() {
        View content = r.getContentView();
        content.measure(0, 0);
        r.setWidth(Math.min(content.getMeasuredWidth(), getWidth() - s * 2));
        r.setHeight(Math.min(content.getMeasuredHeight(), getHeight() - s * 2));
    }
}
