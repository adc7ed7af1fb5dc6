/*
 * Shows (0) or hides (1) the soft keyboard for the web view and records which.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardTask implements Runnable {
    public final CinemaWebView webView;
    /**
     * kind 0 shows the keyboard; any other value hides it.
     */
    public final int kind;

    public KeyboardTask(CinemaWebView webView, int kind) {
        this.webView = webView;
        this.kind = kind;
    }

    @Override
    public void run() {
        InputMethodManager input = (InputMethodManager) webView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (kind == 0) {
            // showSoftInput acts on the focused view, so the web view takes focus before the
            // keyboard is requested.
            webView.requestFocus();
            input.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            // keyboardVisible records what was last asked for; neither input-method call's result
            // is checked.
            webView.keyboardVisible = true;
        } else {
            input.hideSoftInputFromWindow(webView.getWindowToken(), 0);
            webView.keyboardVisible = false;
        }
    }
}
