/*
 * Robolectric tests drive the app's update flow, from the update dialog down to the downloader and
 * the installer hand-off. A JSON update description, built fresh for each test, goes through
 * validation, the download button, the install task or the redirect follower. Each test then
 * checks the status-code prefix, the dialogs, the started intents or the files left in the cache.
 * The redirect test runs a local HTTPS server with a newly generated self-signed certificate,
 * points the JVM trust-store properties at it, and restores the previous values afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.deem.cinema.CinemaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    /**
     * Certificate digest that the update descriptions carry; the validation case below shows that
     * its upper-case form is refused.
     */
    private static final String PIN = "67f12c319ea3c0a28094ae41b7111bf9e284260843d9315212859c3de2ea9853";
    private CinemaActivity activity;
    private UpdateDialogController dialog;

    @Before
    public void setUp() {
        // The activity is only built, not created, which is enough for its package manager, cache
        // directory and started intents.
        activity = Robolectric.buildActivity(CinemaActivity.class).get();
        dialog = new UpdateDialogController(activity, new FrameLayout(activity), new CinemaHost(activity));
        dialog.visible = true;
    }

    /**
     * Returns an update description whose fields are each well-formed; apkUrl points at port 9 on
     * the loopback address, and tests replace one field at a time to cause a single refusal.
     */
    private JSONObject update() throws Exception {
        return new JSONObject().put("packageName", activity.getPackageName()).put("certificateSha256", PIN)
                .put("apkSha256", "0".repeat(64)).put("versionCode", 2).put("sizeBytes", 1000)
                .put("apkUrl", "https://127.0.0.1:9/app.apk");
    }

    @Test
    public void updateButtonDownloadsAndShowsTheRefusal() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.showOverlay("تحديث مطلوب", "", false, false, update());
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its label text, so changing that text breaks this lookup.
        dialog.overlay.findViewsWithText(buttons, "تنزيل وتثبيت التحديث", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertTrue(dialog.installing);
        // The download runs off the main thread; polling for up to ten seconds while idling the
        // main looper lets the results it posts take effect until installing is cleared.
        long end = System.currentTimeMillis() + 10_000;
        while (dialog.installing && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An unsigned test build never carries the pinned certificate.
        assertTrue(dialog.statusText.getText().toString().startsWith("U04"));
        assertTrue(dialog.errorDialog.isShowing());
        // After a refusal no progress dialog or downloaded file is kept, and the APK in the cache
        // has been deleted.
        assertNull(dialog.progressDialog);
        assertNull(dialog.downloadedFile);
        assertFalse(new File(activity.getCacheDir(), "managed-updates/update.apk").exists());
    }

    @Test
    public void aSavedUpdateGoesToTheInstallerThroughTheProvider() throws Exception {
        // The install path expects the file at managed-updates/update.apk inside the cache
        // directory; a single byte is enough for the task to hand it on.
        File apk = new File(activity.getCacheDir(), "managed-updates/update.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});
        // run is called directly on the test thread, so the started intent is available at once.
        new UpdateTask(dialog, apk, 2).run();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is offered through a content-provider URI whose path mirrors the cache
        // sub-path, together with a read grant and the APK MIME type.
        assertEquals("content://com.aistudio.adeemtv.app.updates/managed-updates/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutInstallPermissionTheSettingsScreenOpens() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Without permission to install packages, startDownload opens the unknown-sources settings
        // screen and does not start installing.
        dialog.startDownload(update());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(dialog.installing);
    }

    @Test
    public void validateUpdateInfoRefusesEachBrokenField() throws Exception {
        // Each row names a field, a bad value and the expected code prefix. U01 is for another
        // package and U02 for a digest that differs only in letter case. U03 is for an upper-case
        // APK digest, a version code of 1 or 2,100,000,001, and a size of zero or one byte over
        // 100 × 1024 × 1024. The last row puts back the URL that update() already holds, so every
        // field is well-formed and validation goes on to the U04 refusal.
        Object[][] cases = {
                {"packageName", "other.app", "U01"},
                {"certificateSha256", PIN.toUpperCase(), "U02"},
                {"apkSha256", "AB".repeat(32), "U03"},
                {"versionCode", 1, "U03"},
                {"versionCode", 2_100_000_001L, "U03"},
                {"sizeBytes", 0, "U03"},
                {"sizeBytes", 104_857_601L, "U03"},
                {"apkUrl", "https://127.0.0.1:9/app.apk", "U04"},
        };
        for (Object[] c : cases) {
            try {
                dialog.deviceStore.validateUpdateInfo(update().put((String) c[0], c[1]));
                fail(c[0] + " accepted");
            } catch (UpdateException e) {
                // The field and the message go into the assertion text, so a failing row is named.
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith((String) c[2]));
            }
        }
    }

    @Test
    public void downloadsFollowOnlyFiveSameHostHttpsRedirects() throws Exception {
        // The temporary directory holds the generated server key store and the trust store built
        // from it.
        File dir = Files.createTempDirectory("h7tls").toFile();
        HttpsServer server = startTlsServer(dir);
        String base = "https://127.0.0.1:" + server.getAddress().getPort();
        // The previous trust-store properties are saved so the finally block can put them back for
        // other tests.
        String[] saved = {System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")};
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            DeviceUpdater updater = new DeviceUpdater(activity);
            try (Response response = updater.followDownloadRedirects(base + "/hop/5")) {
                // Five redirects, from /hop/5 down to /hop/0, are followed and the final body is
                // returned.
                assertEquals("apk", response.body().string());
            }
            // A sixth redirect is refused with U06.
            assertRefused(updater, base + "/hop/6", "U06: إعادة توجيه متكررة");
            assertRefused(updater, base + "/elsewhere", "U06: إعادة توجيه التنزيل إلى عنوان غير معتمد");
            // An error status that is not a redirect is reported as U07, with the status code.
            assertRefused(updater, base + "/missing", "U07: خادم التنزيل HTTP 404");
            // A plain-http URL is refused as an invalid link with U05, whatever the server would
            // answer.
            assertRefused(updater, "http://127.0.0.1:" + server.getAddress().getPort() + "/hop/0", "U05: رابط التحديث غير صالح");
        } finally {
            restore("javax.net.ssl.trustStore", saved[0]);
            restore("javax.net.ssl.trustStorePassword", saved[1]);
            server.stop(0);
        }
    }

    private static void assertRefused(DeviceUpdater updater, String url, String message) throws Exception {
        try {
            // close releases the response if the URL is wrongly accepted, before the test fails.
            updater.followDownloadRedirects(url).close();
            fail(url + " accepted");
        } catch (UpdateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void restore(String key, String value) {
        // System.setProperty throws on a null value, so a property that was unset before is
        // cleared instead.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    // A throwaway self-signed loopback certificate made with the JDK's keytool, and a server that
    // redirects /hop/N to /hop/N-1, serves /hop/0, sends /elsewhere to another host name and
    // answers anything else with 404.
    private static HttpsServer startTlsServer(File dir) throws Exception {
        File keys = new File(dir, "server.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so a full pipe cannot block
        // keytool.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        // The trust store holds only the server certificate, not its private key, and is saved as
        // trust.p12 for the trust-store property.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", ks.getCertificate("server"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
            trust.store(out, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source make the context use the JDK defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back from the server address.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        int port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "apk".getBytes();
            if (path.startsWith("/hop/") && !path.equals("/hop/0")) {
                // The Location is relative, so the client must resolve it against the request URL
                // to reach the next lower hop.
                exchange.getResponseHeaders().set("Location", "/hop/" + (Integer.parseInt(path.substring(5)) - 1));
                // A length of −1 sends no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/elsewhere")) {
                // Same port and certificate, but a different host name.
                exchange.getResponseHeaders().set("Location", "https://localhost:" + port + "/hop/0");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/hop/0")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends each response, including the redirects and 404s that have
            // no body.
            exchange.close();
        });
        server.start();
        return server;
    }
}
