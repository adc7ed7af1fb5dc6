/*
 * Work the web view does for the bridge on its own thread: 15 offers a link to other apps through
 * the share sheet.
 */
package unnamed;

import android.content.Intent;

public final class WebViewAction implements Runnable {
    public final CinemaWebView webView;
    public final int kind;
    public final String text;

    public WebViewAction(CinemaWebView webView, int kind, String text) {
        this.webView = webView;
        this.kind = kind;
        this.text = text;
    }

    @Override
    public void run() {
        if (kind == 15) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            webView.getContext().startActivity(Intent.createChooser(send, null));
        }
    }
}
