package io.deem.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test): starts the IPTV and device-API stand-ins, then CinemaActivity under
 * Robolectric through its lifecycle, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCinema {
    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads it when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartCinema.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        HttpServer provider = iptv.IptvStandIn.start(0);
        HttpServer deviceApi = device.DeviceApiStandIn.start(0);
        System.setProperty("cinema.deviceApiBase", "http://127.0.0.1:" + deviceApi.getAddress().getPort());
        System.out.println("IPTV stand-in: http://127.0.0.1:" + provider.getAddress().getPort() + "/ (demo/demo123)");
        System.out.println("Device API stand-in: " + System.getProperty("cinema.deviceApiBase"));
        Screen s = new Screen(CinemaActivity.class);
        CinemaActivity a = s.activity;
        // Waits up to 8 s for the intro and the device check; the result is not checked, so the
        // printout shows whatever state was reached.
        s.runUntil(8000, () -> a.introCompleted && !a.dialogHelper.checkInProgress);
        s.run(300);
        s.openPage();
        // Waits for the page status to move past its initial "…".
        s.runUntil(8000, () -> !s.text("status").equals("…"));
        System.out.println("Page: " + shadowOf(a.webView).getLastLoadedUrl() + " (" + s.page.getTitleText() + "), run in HtmlUnit; ready="
                + a.webView.isReady() + ", activated=" + a.isDeviceActivated());
        System.out.println("The page shows: " + s.text("controls") + " | " + s.text("status"));
        System.out.println("Screen:");
        print(a.rootLayout, "  ");
        s.controller.pause();
        System.out.println("Paused: player paused=" + a.playbackController.paused + ", bars hidden=" + a.uiHidden);
        s.controller.resume();
        System.out.println("Resumed: bars hidden=" + a.uiHidden + ", panel showing=" + a.isDeviceCheckShowing());
        // Steps through the remaining lifecycle in order; afterwards the web view reference is
        // null and the bridge executor is shut down.
        s.controller.pause().stop().destroy();
        System.out.println("Destroyed: web view released=" + (a.webView == null) + ", bridge stopped=" + a.bridge.mExecutor.isShutdown());
        provider.stop(0);
        deviceApi.stop(0);
    }

    /**
     * Prints one line per view, indented by depth: class name, visibility unless visible, then any
     * text and hint.
     */
    static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName()
                + (view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        if (view instanceof TextView && ((TextView) view).length() > 0) line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof TextView && ((TextView) view).getHint() != null) line += " [" + ((TextView) view).getHint() + "]";
        System.out.println(line);
        // A WebView is itself a ViewGroup, but its children are skipped.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
