/*
 * The app's web view: runs the page from the assets, takes scripts from any thread, turns
 * see-through while the player plays behind it, and edits one page field at a time in a native
 * dialog whose result goes back to the page.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public final class CinemaWebView extends WebView {
    /**
     * The opaque background used whenever the player is not showing behind the page.
     */
    public static final int BACKGROUND = Color.parseColor("#020814");

    /**
     * Main-looper handler. Callers on any thread post through it so the view is touched only on
     * the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Set when the page has said it is ready; keys and events reach it only then. */
    public volatile boolean ready;
    /**
     * Checked by queued scripts, so none runs on a view that has been torn down.
     */
    public volatile boolean destroyed;
    public volatile boolean keyboardVisible;

    public CinemaWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps page navigation inside this view instead of handing it to
        // another app.
        setWebViewClient(new WebViewClient());
        setBackgroundColor(BACKGROUND);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * True only after the page has reported ready and before destroy().
     */
    public boolean isReady() {
        return ready && !destroyed;
    }

    public void evaluateJs(String script) {
        mainHandler.post(() -> {
            // destroyed is checked again here because destroy() can happen between the post and
            // the run.
            if (!destroyed) evaluateJavascript(script, null);
        });
    }

    public void setTransparentForPlayer(boolean transparent) {
        setBackgroundColor(transparent ? Color.TRANSPARENT : BACKGROUND);
        // The boolean is concatenated as "true" or "false", so toggle forces the 'player' class to
        // match the background.
        evaluateJs("document.documentElement.classList.toggle('player', " + transparent + ");");
    }

    /**
     * "password" masks the input, "number" gives a numeric keypad, and anything else gives plain
     * text. Cancel discards the edit; OK sends it through sendField.
     */
    public void requestFieldEdit(String id, String title, String value, String type) {
        mainHandler.post(() -> {
            EditText input = new EditText(getContext());
            input.setSingleLine(true);
            if ("password".equals(type)) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if ("number".equals(type)) {
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            input.setText(value);
            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> sendField(id, input.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    public void sendField(String id, String value) {
        try {
            JSONObject event = new JSONObject().put("type", "editField")
                    .put("data", new JSONObject().put("id", id).put("value", value));
            // The event is quoted as a JavaScript string literal, so the page receives a string to
            // parse. The && guard skips the call when window.AdeemNative is absent.
            evaluateJs("window.AdeemNative && window.AdeemNative.onEvent(" + JSONObject.quote(event.toString()) + ");");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void destroy() {
        // Set before super.destroy(), so scripts already posted skip the view.
        destroyed = true;
        super.destroy();
    }
}
