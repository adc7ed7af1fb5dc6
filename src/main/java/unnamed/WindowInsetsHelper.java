/*
 * Lets the window draw behind the status and navigation bars, the way each API level allows.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    /**
     * Turns off decor fitting so content lays out under the system bars, and lets it extend into
     * display cutouts on every edge.
     */
    public static void drawBehindSystemBarsApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // The changed params only take effect once passed back through setAttributes.
        window.setAttributes(attributes);
    }

    /**
     * Same layout under the bars, but the short-edges cutout mode extends content into cutouts
     * only on the screen's short edges.
     */
    public static void drawBehindSystemBarsApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
