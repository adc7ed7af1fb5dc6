/*
 * Robolectric tests drive CinemaActivity through a Screen helper, using its activity, controller,
 * run, answer and scripts members. The first test follows one activity from creation through
 * pause, resume, memory trimming, focus changes and destruction. The second checks that a saved
 * device mode sets the requested orientation. The third checks which remote keys reach the page as
 * onKey scripts and which are dropped or left to the system.
 */
package io.deem.cinema;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import unnamed.CinemaWebView;
import unnamed.PosterImageCache;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsJoinedAndFollowsTheLifecycle() {
        Screen s = new Screen(CinemaActivity.class);
        CinemaActivity a = s.activity;
        CinemaWebView web = a.webView;
        ShadowWebView shadow = shadowOf(web);
        // The bridge object is exposed to the page under the name AdeemBridge, and the bundled
        // index.html asset is the page the web view loads.
        assertSame(a.bridge, shadow.getJavascriptInterface("AdeemBridge"));
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        // The intro overlay is child 0 of the root and the web view comes after it, so the web
        // view is added on top of the overlay.
        assertSame(a.rootLayout.getChildAt(0), a.introOverlay.container);
        assertTrue(a.rootLayout.indexOfChild(web) > 0);
        assertTrue(shadowOf(a.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(a.networkCallback));
        // At start the device check is showing, the device is not activated yet and the system UI
        // is hidden.
        assertTrue(a.isDeviceCheckShowing());
        assertFalse(a.isDeviceActivated());
        assertTrue(a.uiHidden);
        // After s.run(2000) the intro has completed and its overlay is released.
        s.run(2000);
        assertTrue(a.introCompleted && a.introOverlay.released);

        // Pausing shows the system UI again and pauses both playback and the web view; resuming
        // hides the UI and resumes the web view.
        s.controller.pause();
        assertFalse(a.uiHidden);
        assertTrue(a.playbackController.paused && shadow.wasOnPauseCalled());
        s.controller.resume();
        assertTrue(a.uiHidden && shadow.wasOnResumeCalled());

        PosterImageCache posters = a.dependencies.imageStore;
        posters.memoryCache.put("k", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // TRIM_MEMORY_RUNNING_LOW empties the poster memory cache and clears the web view cache,
        // but not its disk files.
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, posters.memoryCache.size());
        assertTrue(shadow.wasClearCacheCalled() && !shadow.didClearCacheIncludeDiskFiles());

        // uiHidden is reset first so the two focus calls can be told apart: losing focus leaves it
        // false, and only regaining focus hides the UI again.
        a.uiHidden = false;
        a.onWindowFocusChanged(false);
        assertFalse(a.uiHidden);
        a.onWindowFocusChanged(true);
        assertTrue(a.uiHidden);

        // Destroy releases everything the activity holds: the webView field is nulled, the view is
        // destroyed, the JavaScript interface is removed and both executors are shut down.
        s.controller.pause().stop().destroy();
        assertNull(a.webView);
        assertTrue(shadow.wasDestroyCalled() && web.destroyed);
        assertNull(shadow.getJavascriptInterface("AdeemBridge"));
        assertTrue(a.bridge.mExecutor.isShutdown() && a.playbackController.executor.isShutdown());
    }

    @Test
    public void orientationFollowsTheDeviceMode() {
        // Screen.Host is used here; the orientation starts unspecified, a saved deviceMode of tv
        // switches it to sensor landscape once 100 ms has run, and phone sets it back to
        // unspecified.
        Screen s = new Screen(Screen.Host.class);
        CinemaActivity a = s.activity;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        s.answer("saveSettings", "{\"deviceMode\":\"tv\"}");
        s.run(100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        a.applyOrientation("phone");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test
    public void remoteKeysReachThePageThrottled() {
        Screen s = new Screen(Screen.Host.class);
        CinemaActivity a = s.activity;
        // A press before the intro has finished is consumed, yet the overlay stays visible and no
        // script reaches the page.
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0)));
        assertTrue(a.introOverlay.container.getVisibility() == View.VISIBLE && s.scripts.isEmpty());
        s.run(2000);
        // Once the intro time has passed and ready is answered, keys are forwarded; earlier
        // scripts are cleared so only key scripts are compared.
        s.answer("ready", "{}");
        s.scripts.clear();
        // Each row is a key code and a repeat count. From the expected string: INFO is sent as
        // MENU and CHANNEL_UP as MEDIA_NEXT, DPAD_CENTER with repeat 2 sends nothing, the first
        // LEFT repeat is sent and the second is not.
        int[][] presses = {
            {KeyEvent.KEYCODE_DPAD_DOWN, 0}, {KeyEvent.KEYCODE_BACK, 0}, {KeyEvent.KEYCODE_INFO, 0},
            {KeyEvent.KEYCODE_CHANNEL_UP, 0}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0}, {KeyEvent.KEYCODE_DPAD_CENTER, 2},
            {KeyEvent.KEYCODE_DPAD_LEFT, 1}, {KeyEvent.KEYCODE_DPAD_LEFT, 2}};
        for (int[] p : presses) {
            assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, p[0], p[1])));
            // Presses are spaced 40 ms apart on the shadow clock, and the expected result depends
            // on that gap.
            ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        }
        // Key-up is consumed without sending anything, while VOLUME_UP is not consumed and is left
        // to the system.
        assertTrue(a.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0)));
        assertFalse(a.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        s.run(200);
        StringBuilder sent = new StringBuilder();
        // The regex reduces each script to the key name inside onKey('...'); a script without that
        // call would be appended whole and break the comparison.
        for (String js : s.scripts) sent.append(js.replaceAll(".*onKey\\('([A-Z_]+)'\\).*", "$1 "));
        assertEquals("DOWN BACK MENU MEDIA_NEXT MEDIA_PLAY_PAUSE LEFT ", sent.toString());
    }

    /**
     * Down time and event time are both zero; only action, key code and repeat count vary between
     * calls.
     */
    static KeyEvent key(int action, int code, int repeat) {
        return new KeyEvent(0, 0, action, code, repeat);
    }
}
