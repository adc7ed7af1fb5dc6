/*
 * Stand-in for media3-ui PlayerControlView's private settings popup handling: the control view
 * (width and height from its layout) with the settings popup, kept settingsWindowMargin pixels
 * inside its edges.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class SettingsPopupHost extends FrameLayout {
    public final PopupWindow settingsWindow;
    public final int settingsWindowMargin;

    public SettingsPopupHost(Context context, PopupWindow settingsWindow, int settingsWindowMargin) {
        super(context);
        this.settingsWindow = settingsWindow;
        this.settingsWindowMargin = settingsWindowMargin;
    }

    /** Fits the popup to its content, but no larger than this view less the margins. */
    public void updateSettingsWindowSize() {
        View content = settingsWindow.getContentView();
        content.measure(0, 0);
        settingsWindow.setWidth(Math.min(content.getMeasuredWidth(), getWidth() - settingsWindowMargin * 2));
        settingsWindow.setHeight(Math.min(content.getMeasuredHeight(), getHeight() - settingsWindowMargin * 2));
    }
}
