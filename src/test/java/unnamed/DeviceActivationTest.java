package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import device.DeviceApiStandIn;
import io.deem.cinema.CinemaActivity;
import keystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivationTest {
    private HttpServer server;
    private CinemaActivity activity;
    private UpdateDialogController dialog;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity, the dialog or storeToken can ask for a key.
        AndroidKeyStoreProvider.install();
        // The request log is static and shared by every test, so it is emptied here; otherwise
        // calls from an earlier test would break the exact-list assertions.
        DeviceApiStandIn.requests.clear();
        // Port 0 lets the system choose a free port, which is read back from the server address on
        // the next line.
        server = DeviceApiStandIn.start(0);
        System.setProperty("cinema.deviceApiBase", "http://127.0.0.1:" + server.getAddress().getPort());
        // get() returns the activity without driving it through its lifecycle callbacks.
        activity = Robolectric.buildActivity(CinemaActivity.class).get();
        dialog = new UpdateDialogController(activity, new FrameLayout(activity), new CinemaHost(activity));
        // What CinemaActivity does at start and on resume.
        dialog.checking = true;
        dialog.visible = true;
        dialog.showOverlay("جارٍ التحقق", "جارٍ التحقق من صلاحية الجهاز.", false, false, null);
    }

    @After
    public void tearDown() {
        // Cleared so a later test never reaches a stopped server through a stale port.
        System.clearProperty("cinema.deviceApiBase");
        server.stop(0);
    }

    @Test
    public void startWithoutEnrolmentAsksForInviteCode() {
        check();
        assertNotNull(find(EditText.class, "رمز الدعوة (6 أرقام)"));
        assertNotNull(find(Button.class, "تسجيل الجهاز"));
        assertFalse(dialog.deviceActivated);
        assertTrue(DeviceApiStandIn.requests.isEmpty());
    }

    @Test
    public void wrongLengthCodeIsRefusedBeforeSending() {
        check();
        // Five digits is one short, so the code is refused locally with a status message and
        // nothing is sent.
        find(EditText.class, null).setText("12345");
        find(Button.class, "تسجيل الجهاز").performClick();
        // Runs the work the click posted to the main looper before the status text is read.
        idle();
        assertEquals("رمز الدعوة يتكوّن من 6 أرقام بالضبط.", dialog.statusText.getText().toString());
        assertTrue(DeviceApiStandIn.requests.isEmpty());
    }

    @Test
    public void wellFormedCodeIsSentAndRefusalShown() {
        check();
        find(EditText.class, null).setText("123456");
        find(Button.class, "تسجيل الجهاز").performClick();
        await(() -> find(TextView.class, "تعذر تسجيل الجهاز") != null);
        assertEquals(List.of("POST /api/device/enroll"), DeviceApiStandIn.requests);
        assertTrue(dialog.statusText.getText().toString().contains("HTTP 403"));
        // The "encrypted" preference stays empty, so a refused enrolment stores no token.
        assertEquals("", dialog.deviceStore.preferences.getString("encrypted", ""));
        assertFalse(dialog.deviceActivated);
    }

    @Test
    public void managementCheckSendsTokenAndRefusalRevokes() throws Exception {
        // A 64-character token, "ab" repeated 32 times.
        storeToken("ab".repeat(32));
        find(Button.class, "إعادة التحقق").performClick();
        // The click sets checkInProgress at once, before any response arrives.
        assertTrue(dialog.checkInProgress);
        await(() -> !dialog.checkInProgress);
        assertEquals(List.of("POST /api/device/check"), DeviceApiStandIn.requests);
        assertFalse(dialog.deviceActivated);
        assertNotNull(find(TextView.class, "تم إيقاف تفعيل الجهاز"));
        // After revocation, the new-invite button brings back the code field and the exit button
        // finishes the activity.
        find(Button.class, "إدخال دعوة جديدة").performClick();
        assertNotNull(find(EditText.class, null));
        find(Button.class, "خروج").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checksArrivingDuringACheckAreMergedIntoOneRecheck() throws Exception {
        storeToken("cd".repeat(32));
        // The first request starts a check. "b" arrives while it runs and only sets recheckQueued;
        // "c", with force true, also sets forceQueued.
        dialog.requestCheck("a", false);
        dialog.requestCheck("b", false);
        dialog.requestCheck("c", true);
        assertTrue(dialog.recheckQueued && dialog.forceQueued);
        // Exactly two requests are expected: the original check plus one merged recheck for "b"
        // and "c".
        await(() -> DeviceApiStandIn.requests.size() == 2 && !dialog.checkInProgress);
        // A last idle, so a third request queued late would show up in the count on the next line.
        idle();
        assertEquals(2, DeviceApiStandIn.requests.size());
    }

    @Test
    public void unreachableServerShowsErrorAndRetries() throws Exception {
        storeToken("ef".repeat(32));
        // Stopping the server makes the connection fail before any request is logged.
        server.stop(0);
        check();
        assertNotNull(find(TextView.class, "تعذر التحقق من الجهاز"));
        assertTrue(DeviceApiStandIn.requests.isEmpty());
        server = DeviceApiStandIn.start(0);
        // The new server has a different port, so the property is updated before the retry fires.
        System.setProperty("cinema.deviceApiBase", "http://127.0.0.1:" + server.getAddress().getPort());
        // Advances the main looper's clock by the retry delay so the scheduled retry runs now.
        shadowOf(Looper.getMainLooper()).idleFor(CheckTask.RETRY_DELAY_MS, TimeUnit.MILLISECONDS);
        await(() -> !dialog.checkInProgress && find(TextView.class, "تم إيقاف تفعيل الجهاز") != null);
        assertEquals(List.of("POST /api/device/check"), DeviceApiStandIn.requests);
        assertFalse(dialog.deviceActivated);
    }

    // Writes a token the way enroll stores one, as if an earlier enrolment had succeeded.
    private void storeToken(String token) throws Exception {
        // The cipher makes its own IV on init. IV and ciphertext with tag are joined in that
        // order, Base64-encoded without line breaks and saved under "encrypted".
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, DeviceUpdater.getOrCreateKey());
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(sealed, 0, all, iv.length, sealed.length);
        dialog.deviceStore.preferences.edit().putString("encrypted", Base64.encodeToString(all, Base64.NO_WRAP)).commit();
        // Reading the token back through the store proves this layout matches what the store
        // decodes.
        assertEquals(token, dialog.deviceStore.loadActivationToken());
    }

    /**
     * Starts a check with no reason and no force, then waits until it has finished.
     */
    private void check() {
        dialog.requestCheck(null, false);
        await(() -> !dialog.checkInProgress);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives up after 10 seconds. The condition is tested before the first 10 ms sleep, and the
     * main looper is idled after each sleep so posted UI updates land.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /**
     * Returns the first view of the given type in a pre-order walk of the overlay whose text or
     * hint equals text. A null text matches the first view of that type, a null hint counts as "",
     * and null comes back when nothing matches. Buttons and EditTexts are TextViews, so a TextView
     * search can also hit them.
     */
    private <T extends TextView> T find(Class<T> type, String text) {
        List<View> views = new ArrayList<>();
        collect(dialog.overlay, views);
        for (View v : views) {
            if (!type.isInstance(v)) continue;
            TextView t = (TextView) v;
            if (text == null || text.contentEquals(t.getText()) || text.contentEquals(t.getHint() == null ? "" : t.getHint())) {
                return type.cast(v);
            }
        }
        return null;
    }

    /**
     * Adds the view before its children, giving a depth-first pre-order list; null views are
     * skipped.
     */
    private static void collect(View v, List<View> out) {
        if (v == null) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
