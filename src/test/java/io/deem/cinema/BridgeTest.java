package io.deem.cinema;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.PosterImageCache;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The refusal text the bridge puts in each answer while the device is not activated; it is
     * matched only as a substring of the answer script.
     */
    static final String REFUSED = "يلزم تفعيل الجهاز";

    @Test
    public void everyActionIsRefusedUntilTheDeviceIsActivated() {
        Screen s = new Screen(CinemaActivity.class);
        // The unknown action "nosuch" gets the same refusal, not the unknown-action error, so the
        // activation check runs before the action is looked up.
        for (String action : new String[] {"ready", "boot", "play", "nosuch"}) {
            String answer = s.answer(action, "{}");
            assertTrue(answer, answer.contains("\"ok\":false") && answer.contains(REFUSED));
        }
        // A refused "ready" must not mark the web view ready.
        assertFalse(s.activity.webView.isReady());
        // A call with a null id and a pushed network event while refused; the count of 4 below
        // equals the four answers, so neither of these added a script.
        s.call("ready", null, "{}");
        s.activity.bridge.pushEvent("network", new JSONObject());
        s.run(300);
        assertEquals(4, s.scripts.size());
    }

    @Test
    public void answersEventsAndPageActionsBehindTheCheck() throws Exception {
        Screen s = new Screen(Screen.Host.class);
        CinemaActivity a = s.activity;
        // With activation granted, an unknown action is answered with an error that names it.
        assertTrue(s.answer("nosuch", "{}").contains("عملية غير معروفة: nosuch"));
        assertTrue(s.answer("ready", "{}").contains("{\"ready\":true}"));
        assertTrue(a.webView.isReady());
        // A null payload is still answered; hasSavedProfile is false because no profile has been
        // saved yet.
        String boot = s.answer("boot", null);
        assertTrue(boot, boot.contains("\"appInfo\"") && boot.contains("\"introCompleted\"") && boot.contains("\"hasSavedProfile\":false"));
        // Now that the page is ready, a network status change reaches the page as an onEvent
        // script.
        a.onNetworkStatus();
        s.run(100);
        assertNotNull(s.find("onEvent('{\"type\":\"network\""));

        // No posters have been cached yet, so zero bytes are reported, and the web view cache is
        // cleared including disk files.
        assertTrue(s.answer("clearTemporaryCache", "{}").contains("\"deletedPosterBytes\":0"));
        assertTrue(shadowOf(a.webView).didClearCacheIncludeDiskFiles());

        // Saving the profile makes it the active one, whose id the share request names.
        a.profileStore.saveProfile(new JSONObject().put("type", "xtream").put("name", "D")
                .put("serverUrl", "http://example.test/").put("username", "u").put("password", "p"));
        String id = a.profileStore.getActiveProfileId();
        // The answer only says "requested"; the chooser starts from posted work, hence the run.
        // The shared text joins the serverUrl, whose trailing slash is kept once, with get.php and
        // the username, password, m3u_plus type and ts output.
        assertTrue(s.answer("sharePlaylist", "{\"profileId\":\"" + id + "\"}").contains("requested"));
        s.run(100);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("http://example.test/get.php?username=u&password=p&type=m3u_plus&output=ts",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Copy mode puts the contact handle on the clipboard; open mode answers with mode "app"
        // and starts an activity aimed at one package.
        assertTrue(s.answer("contact", "{\"mode\":\"copy\"}").contains("\"mode\":\"copy\""));
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("example-user", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(s.answer("contact", "{\"mode\":\"open\"}").contains("\"mode\":\"app\""));
        assertEquals("com.snapchat.android", shadowOf(a).getNextStartedActivity().getPackage());

        // An id with a space and "!" is rejected before any dialog opens.
        assertTrue(s.answer("editField", "{\"id\":\"bad id!\"}").contains("حقل غير صالح"));
        // A valid id opens a native dialog with an EditText; its positive button sends an
        // editField event with the id and the typed value back to the page.
        s.answer("editField", "{\"id\":\"server\",\"title\":\"T\",\"value\":\"a\"}");
        s.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("abc");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        s.run(100);
        assertNotNull(s.find("{\"type\":\"editField\",\"data\":{\"id\":\"server\",\"value\":\"abc\"}}"));

        s.answer("showKeyboard", "{}");
        s.run(100);
        assertTrue(a.webView.keyboardVisible);
        s.answer("hideKeyboard", "{}");
        s.run(100);
        assertFalse(a.webView.keyboardVisible);
        // fullscreen false shows the system bars, while an empty payload hides them.
        s.answer("full", "{\"fullscreen\":false}");
        s.run(100);
        assertFalse(a.uiHidden);
        s.answer("full", "{}");
        s.run(100);
        assertTrue(a.uiHidden);
        // Re-enables the update check that Screen.Host turned off in onCreate; no overlay exists
        // until the request has run, and the check must finish within 5 s.
        a.dialogHelper.checking = true;
        assertNull(a.dialogHelper.overlay);
        s.answer("checkManagementUpdate", "{}");
        assertTrue(s.runUntil(5000, () -> a.dialogHelper.overlay != null && !a.dialogHelper.checkInProgress));
        s.answer("quit", "{}");
        s.run(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void prefetchesAtMostSixteenUncachedPosters() throws Exception {
        HttpServer server = iptv.IptvStandIn.start(0);
        try {
            Screen s = new Screen(Screen.Host.class);
            PosterImageCache cache = s.activity.dependencies.imageStore;
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/posters/p";
            JSONArray urls = new JSONArray().put(base + "0.png").put(base + "1.png").put(base + "2.png");
            s.answer("prefetchPosters", new JSONObject().put("urls", urls).toString());
            // Three poster URLs become three .webp files in the cache directory.
            assertTrue(s.runUntil(10000, () -> webp(cache) == 3));
            File first = new File(cache.directory, PosterImageCache.cacheKey(base + "0.png", "V") + ".webp");
            // An old timestamp on the first cached file shows whether the second prefetch rewrites
            // it.
            first.setLastModified(1000);
            // A blank and an empty entry, then 27 URLs padded with spaces, give 32 entries in all,
            // the first three already cached.
            urls.put(" ").put("");
            for (int i = 3; i < 30; i++) urls.put(" " + base + i + ".png ");
            s.answer("prefetchPosters", new JSONObject().put("urls", urls).toString());
            // Waits for 16 files, then runs 500 ms more to show that no further poster arrives;
            // the total stays 16 and the first file keeps its timestamp.
            s.runUntil(10000, () -> webp(cache) >= 16);
            s.run(500);
            assertEquals(16, webp(cache));
            assertEquals(1000, first.lastModified());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Counts the .webp files in the cache directory; list returns null when the directory cannot
     * be read, which counts as 0.
     */
    static int webp(PosterImageCache cache) {
        String[] names = cache.directory.list((dir, name) -> name.endsWith(".webp"));
        return names == null ? 0 : names.length;
    }
}
