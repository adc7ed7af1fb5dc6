package io.deem.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.deem.cinema.data.local.CatalogDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import unnamed.Request;

/** Test support: starts the activity and runs its main thread while collecting the scripts its web view runs. */
public final class Screen {
    /** A host whose activation answer the test sets; test code only. */
    public static class Host extends CinemaActivity {
        public static volatile boolean activated = true;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dialogHelper.checking = false;
        }

        @Override
        public boolean isDeviceActivated() {
            return activated;
        }
    }

    public final ActivityController<? extends CinemaActivity> controller;
    public final CinemaActivity activity;
    public final List<String> scripts = new ArrayList<>();
    /** The page in a headless browser, once openPage has run; the scripts that the web view runs are run in it. */
    public HtmlPage page;

    public Screen(Class<? extends CinemaActivity> type) {
        Request.instance = null;
        CatalogDatabase database = CatalogDatabase.Companion.getInstance();
        if (database != null) database.close();
        CatalogDatabase.Companion.setInstance(null);
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
    }

    /** Runs main-thread tasks, moving the clock on with real time, until done says yes or the time runs out. */
    public boolean runUntil(long ms, BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis(), moved = start;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > ms) return false;
            if (now > moved) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - moved));
                moved = now;
            }
            if (looper.isIdle()) {
                try { Thread.sleep(2); } catch (InterruptedException e) { return false; }
            } else {
                looper.runOneTask();
                ShadowWebView web = activity.webView == null ? null : shadowOf(activity.webView);
                String last = web == null ? null : web.getLastEvaluatedJavascript();
                if (last != null && (scripts.isEmpty() || last != scripts.get(scripts.size() - 1))) {
                    scripts.add(last);
                    if (page != null) page.executeJavaScript(last);
                }
            }
        }
        return true;
    }

    /**
     * Runs the app's page in HtmlUnit (the WebView under Robolectric runs no script), with
     * window.AdeemBridge.call forwarded to this activity's bridge.
     */
    public HtmlPage openPage() throws IOException {
        WebClient client = new WebClient();
        client.setPromptHandler((p, message, value) -> {
            try {
                JSONArray args = new JSONArray(message);
                call(args.getString(0), args.getString(1), args.getString(2));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return "";
        });
        MockWebConnection connection = new MockWebConnection();
        try (InputStream html = activity.getAssets().open("index.html")) {
            connection.setDefaultResponse(new String(html.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<head>",
                    "<head><script>window.AdeemBridge = { call: function (a, i, p) { prompt(JSON.stringify([a, i, p])); } };</script>"),
                    "text/html", StandardCharsets.UTF_8);
        }
        client.setWebConnection(connection);
        page = client.getPage("http://localhost/index.html");
        return page;
    }

    /** The text that the page shows in the element with this id. */
    public String text(String id) {
        return page.getElementById(id).asNormalizedText();
    }

    public void click(String selector) throws IOException {
        ((HtmlElement) page.querySelector(selector)).click();
    }

    public void run(long ms) {
        runUntil(ms, () -> false);
    }

    public String find(String part) {
        for (String s : scripts) if (plain(s).contains(part)) return s;
        return null;
    }

    public int count(String part) {
        int n = 0;
        for (String s : scripts) if (plain(s).contains(part)) n++;
        return n;
    }

    /** The script with the escapes before quotes and slashes taken out. */
    static String plain(String script) {
        return script.replaceAll("\\\\+([\"/])", "$1");
    }

    public void call(String action, String id, String payload) {
        activity.bridge.call(action, id, payload);
    }

    /** Sends a request and waits for the page's answer to it. */
    public String answer(String action, String payload) {
        String id = "t" + scripts.size() + action;
        call(action, id, payload);
        runUntil(20000, () -> find("\"id\":\"" + id + "\"") != null);
        return find("\"id\":\"" + id + "\"");
    }
}
