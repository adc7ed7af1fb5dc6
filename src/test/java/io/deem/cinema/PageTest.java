/*
 * Drives the app's index.html in HtmlUnit, opened by Screen.openPage, whose prompt handler
 * forwards each page bridge call to the activity while the scripts the web view evaluates are
 * replayed into the page. The tests add a subscription through the page form and play a live
 * channel, step to the next channel with the remote, let an episode end into the next one, and
 * show the refusal to an unactivated device. choose saves a subscription directly, opens a section
 * and picks its first item. plays checks the controller's current item and the player's state.
 */
package io.deem.cinema;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's page driven in a headless browser against the activity's real bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    @Test
    public void aSubscriptionAddedOnThePagePlaysALiveChannel() throws Exception {
        // Installed before the Screen is built, so the activity already has the provider from
        // onCreate on.
        keystore.AndroidKeyStoreProvider.install();
        HttpServer server = iptv.IptvStandIn.start(0);
        Screen s = new Screen(Screen.Host.class);
        HtmlPage page = s.openPage();
        // Waits for the intro overlay to go and for the page's no-active-subscription status.
        assertTrue(s.runUntil(10000, () -> s.activity.introOverlay.released && s.text("status").equals("لا يوجد اشتراك نشط")));

        // OK with the remote on a text field opens the native dialog, whose value comes back to the field.
        page.getElementById("name").focus();
        s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(s.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's value reaches the input only through a script the bridge sends back, which
        // runUntil replays into the page.
        assertTrue(s.runUntil(5000, () -> ((HtmlInput) page.getElementById("name")).getValue().equals("Home")));

        ((HtmlInput) page.getElementById("serverUrl")).setValue("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        ((HtmlInput) page.getElementById("username")).setValue("demo");
        ((HtmlInput) page.getElementById("password")).setValue("demo123");
        s.click("[data-do=connect]");
        assertTrue(s.runUntil(20000, () -> s.text("profiles").contains("✓ Home (xtream · Active)")));
        assertTrue(s.text("progress").startsWith("100%"));

        s.click("[data-do=live]");
        assertTrue(s.runUntil(10000, () -> s.text("list").contains("City News")));
        // Clicks the first listed channel; playing sets the document class to "player", and
        // stopping clears it and shows "■" as the status.
        s.click("#list button");
        assertTrue(s.runUntil(10000, () -> s.text("status").equals("يعمل") && page.getDocumentElement().getAttribute("class").equals("player")));
        s.click("#player [data-do=stop]");
        assertTrue(s.runUntil(10000, () -> s.text("status").equals("■") && page.getDocumentElement().getAttribute("class").isEmpty()));
        // Forgetting the subscription empties the counts element.
        s.click("[data-do=subs]");
        s.click("[data-do=forget]");
        assertTrue(s.runUntil(10000, () -> s.text("counts").isEmpty()));
        server.stop(0);
    }

    /**
     * The page behind the activation check with a subscription to the stand-in active, with this section
     * open once it lists the given title, and its first item chosen.
     */
    static Screen choose(HttpServer server, String section, String listed) throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        Screen s = new Screen(Screen.Host.class);
        // Saves the subscription on the store directly, skipping the page form, so the page starts
        // with it active.
        s.activity.profileStore.saveProfile(new JSONObject().put("type", "xtream").put("name", "Demo")
                .put("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .put("username", "demo").put("password", "demo123"));
        s.openPage();
        // Once loaded, the status shows the active profile's name.
        assertTrue(s.runUntil(10000, () -> s.activity.introOverlay.released && s.text("status").equals("Demo")));
        s.click("[data-do=" + section + "]");
        // Waits for the section list to include the title, then picks the first list button.
        assertTrue(s.runUntil(20000, () -> s.text("list").contains(listed)));
        s.click("#list button");
        return s;
    }

    /** Whether the player plays the item with this id. */
    static boolean plays(Screen s, String id) {
        // itemJson is null when nothing is loaded; the item must match by id and the player must
        // actually be playing.
        JSONObject item = s.activity.playbackController.itemJson;
        return item != null && item.optString("id").equals(id) && s.activity.playbackController.exoPlayer.isPlaying();
    }

    @Test
    public void channelUpWhileAListedChannelPlaysStartsTheNextOne() throws Exception {
        HttpServer server = iptv.IptvStandIn.start(0);
        // The first live channel is 101; CHANNEL_UP moves playback to 102, the next channel in the
        // list.
        Screen s = choose(server, "live", "World News");
        assertTrue(s.runUntil(20000, () -> plays(s, "101")));
        s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertTrue(s.runUntil(20000, () -> plays(s, "102")));
        server.stop(0);
    }

    @Test
    public void anEpisodeThatEndsStartsTheNextOfItsSeason() throws Exception {
        HttpServer server = iptv.IptvStandIn.start(0);
        // The first series opens a detail view listing the episode "Arrival"; its first button
        // plays 3001.
        Screen s = choose(server, "series", "Harbor Town");
        assertTrue(s.runUntil(20000, () -> s.text("detail").contains("Arrival")));
        s.click("#detail button");
        assertTrue(s.runUntil(20000, () -> plays(s, "3001")));
        // Seeking to 19500 ms lets episode 3001 reach its end, after which 3002 of the same season
        // plays.
        s.answer("seek", "{\"positionMs\":19500}");
        assertTrue(s.runUntil(20000, () -> plays(s, "3002")));
        server.stop(0);
    }

    @Test
    public void anUnactivatedDeviceSeesTheRefusalAndCanRetry() throws Exception {
        // Plain CinemaActivity, so the page shows the refusal; clicking start retries, and a
        // second refusal script makes the count 2.
        Screen s = new Screen(CinemaActivity.class);
        HtmlPage page = s.openPage();
        assertTrue(s.runUntil(10000, () -> s.text("status").equals("يلزم تفعيل الجهاز")));
        s.click("[data-do=start]");
        assertTrue(s.runUntil(10000, () -> s.count("يلزم تفعيل الجهاز") == 2));
    }
}
