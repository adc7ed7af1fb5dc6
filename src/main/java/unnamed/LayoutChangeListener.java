/*
 * Reacts to layout changes of a view, choosing its behaviour by kind. Kind 0 repositions the popup
 * held by a SettingsPopupHost target after the view changes size. Any other kind recomputes, from
 * container and child sizes, whether a ControlLayoutManager target should be compact. Follow-up
 * work is posted with View.post, so it runs after the current layout callback returns.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    /**
     * 0 selects the popup branch and every other value selects the ControlLayoutManager branch, so
     * target must be of the matching type or the cast fails.
     */
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                SettingsPopupHost popupHost = (SettingsPopupHost) this.target;
                int margin = popupHost.settingsWindowMargin;
                PopupWindow popupWindow = popupHost.settingsWindow;
                // Only a real size change moves the popup; a pure move that keeps width and
                // height, or a hidden popup, is ignored.
                if ((right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) && popupWindow.isShowing()) {
                    popupHost.updateSettingsWindowSize();
                    // Width and height of -1 keep the popup's current size. Example: host width
                    // 1000, popup 300x200 and margin 16 give an x offset of 684 and a y offset of
                    // -216, relative to view.
                    popupWindow.update(view, popupHost.getWidth() - popupWindow.getWidth() - margin, -popupWindow.getHeight() - margin, -1, -1);
                    break;
                }
                break;
            default:
                ControlLayoutManager layoutManager = (ControlLayoutManager) this.target;
                View container = layoutManager.controlView;
                int availableWidth = (container.getWidth() - container.getPaddingRight()) - container.getPaddingLeft();
                int availableHeight = (container.getHeight() - container.getPaddingBottom()) - container.getPaddingTop();
                View contentView = layoutManager.centerControls;
                int contentWidth = ControlLayoutManager.widthWithMargins(contentView);
                if (contentView != null) {
                    // Padding is removed from the child width; for the height below, margins are
                    // added and padding is removed.
                    contentWidth -= contentView.getPaddingRight() + contentView.getPaddingLeft();
                }
                int height = contentView == null ? 0 : contentView.getHeight();
                if (contentView != null) {
                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        height += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                    }
                }
                if (contentView != null) {
                    height -= contentView.getPaddingTop() + contentView.getPaddingBottom();
                }
                int max = Math.max(contentWidth, ControlLayoutManager.widthWithMargins(layoutManager.timeView) + ControlLayoutManager.widthWithMargins(layoutManager.overflowButton));
                View barView = layoutManager.bottomBar;
                int barHeight = barView == null ? 0 : barView.getHeight();
                if (barView != null) {
                    ViewGroup.LayoutParams layoutParams = barView.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        barHeight = marginLayoutParams.bottomMargin + marginLayoutParams.topMargin + barHeight;
                    }
                }
                // Compact unless both the width and the height leave enough room
                boolean compact = true;
                // Example: available space 1200x700, max 900, bar 80 and content height 500 give
                // 1200 > 900 and 700 > 660, so not compact; with 640 available height it would be
                // compact.
                if (availableWidth > max && availableHeight > barHeight * 2 + height) {
                    compact = false;
                }
                // compact is written before posting, so the width check below sees the new value, and
                // task 1 is posted only on a real change.
                if (layoutManager.compact != compact) {
                    layoutManager.compact = compact;
                    view.post(new ControlLayoutTask(layoutManager, 1));
                }
                boolean widthChanged = false;
                if (right - left != oldRight - oldLeft) {
                    widthChanged = true;
                }
                if (!layoutManager.compact && widthChanged) {
                    view.post(new ControlLayoutTask(layoutManager, 2));
                    break;
                }
                break;
        }
    }
}
