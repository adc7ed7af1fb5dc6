package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import io.deem.cinema.Bridge;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    private HttpServer server;
    private String base;
    private ProfileStore store;
    private AccountService accounts;
    /**
     * Written from the worker thread that off uses and read on the test thread; a copy-on-write
     * list lets both threads use it without locking.
     */
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private ProgressListener sink;

    @Before
    public void setUp() throws IOException {
        // Installed first, so the stores created below can find the Android keystore provider.
        keystore.AndroidKeyStoreProvider.install();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = iptv.IptvStandIn.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        store = new ProfileStore(context);
        IptvCatalog catalog = new IptvCatalog(context);
        accounts = new AccountService(store, catalog);
        // The Bridge gets nulls for everything but the store, catalog and accounts, and its
        // pushEvent is overridden to record progress data and send nothing to a page.
        sink = new ProgressListener(new Bridge(null, store, catalog, accounts, null, null, null, null) {
            @Override
            public void pushEvent(String type, JSONObject data) {
                if ("progress".equals(type)) events.add(data);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the call on a worker thread, as the bridge's pool does, and rethrows its failure. */
    static <T> T off(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // The 150-second limit stops a hung request from blocking the test forever; unwrapping
            // ExecutionException lets assertThrows see the original exception type, and
            // shutdownNow ends the worker either way.
            return worker.submit(call).get(150, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        } finally {
            worker.shutdownNow();
        }
    }

    /**
     * Passes a server URL with a trailing slash and a padded username, so the first test can check
     * how both are stored.
     */
    private String connectXtream(String name) throws Exception {
        return off(() -> accounts.addXtreamAccount(name, base + "/", " demo ", "demo123", sink)).getString("activeProfileId");
    }

    @Test
    public void connectXtreamSavesTheActiveProfileAndReportsProgress() throws Exception {
        // The name " Home " is saved as Home, serverUrl loses its trailing slash, " demo " becomes
        // demo, and the first progress report is at 10 percent.
        String id = connectXtream(" Home ");
        JSONObject saved = store.findProfile(id);
        assertEquals("Home", saved.getString("name"));
        assertEquals(base, saved.getString("serverUrl"));
        assertEquals("demo", saved.getString("username"));
        assertEquals("Active", saved.getJSONObject("accountInfo").getString("status"));
        assertEquals(id, store.getActiveProfileId());
        assertEquals(10, events.get(0).getInt("percent"));
        // Profiles prepared for display carry no password field.
        assertFalse(store.getProfilesForDisplay().getJSONObject(0).has("password"));
        // The same details again replace the stored profile instead of adding one.
        assertEquals(id, connectXtream("Home"));
        // The store still holds a single profile after the second connect.
        assertEquals(1, store.loadProfiles().length());
    }

    @Test
    public void connectM3uStoresThePlaylistProfile() throws Exception {
        String url = base + "/get.php?username=demo&password=demo123&type=m3u_plus&output=ts";
        // The playlist URL is stored exactly as given, and the parsed live, movie and series
        // counts add up to more than zero.
        JSONObject state = off(() -> accounts.addM3uAccount("List", url, sink));
        JSONObject saved = store.findProfile(state.getString("activeProfileId"));
        assertEquals("m3u", saved.getString("type"));
        assertEquals(url, saved.getString("m3uUrl"));
        JSONObject info = saved.getJSONObject("accountInfo");
        assertTrue(info.getInt("liveCount") + info.getInt("movieCount") + info.getInt("seriesCount") > 0);
    }

    @Test
    public void connectRefusalsStoreNothing() throws Exception {
        // A blank name and an ftp playlist URL are refused on the calling thread with
        // PlaylistFormatException, before any request is made.
        assertThrows(PlaylistFormatException.class, () -> accounts.addXtreamAccount(" ", base, "demo", "demo123", sink));
        assertThrows(PlaylistFormatException.class, () -> accounts.addM3uAccount("List", "ftp://host/list.m3u", sink));
        // Wrong credentials give a PlaylistException with a fixed message; the old account fails
        // the same way, and an HTML page given as a playlist gives an IOException.
        PlaylistException wrong = assertThrows(PlaylistException.class,
                () -> off(() -> accounts.addXtreamAccount("Home", base, "demo", "nope", sink)));
        assertEquals("Invalid username or password.", wrong.getMessage());
        assertThrows(PlaylistException.class, () -> off(() -> accounts.addXtreamAccount("Old", base, "old", "old123", sink)));
        assertThrows(IOException.class, () -> off(() -> accounts.addM3uAccount("Web", base + "/page.html", sink)));
        // None of the refused attempts leaves a profile behind.
        assertEquals(0, store.loadProfiles().length());
    }

    @Test
    public void validateAndReloadKeepTheExpiryCheck() throws Exception {
        String id = connectXtream("Home");
        events.clear();
        // Validation reports 8 percent first, where a new connection reports 10.
        assertEquals(id, off(() -> accounts.validateActiveAccount(sink)).getString("activeProfileId"));
        assertEquals(8, events.get(0).getInt("percent"));
        assertEquals(id, off(() -> accounts.updateActiveAccount(sink)).getString("activeProfileId"));
        // The provider has since expired the account the profile uses.
        store.saveProfile(store.findProfile(id).put("username", "old").put("password", "old123"));
        assertThrows(PlaylistException.class, () -> off(() -> accounts.validateActiveAccount(sink)));
        assertThrows(PlaylistException.class, () -> off(() -> accounts.reloadActiveAccount()));
        store.signOut();
        // With no active profile after sign-out, validation fails with PlaylistFormatException on
        // the calling thread.
        assertThrows(PlaylistFormatException.class, () -> accounts.validateActiveAccount(sink));
    }

    @Test
    public void switchDeleteAndForget() throws Exception {
        String first = connectXtream("One");
        String second = connectXtream("Two");
        // The latest connect becomes the active profile, so first is made active again by hand.
        assertEquals(second, store.getActiveProfileId());
        store.setActiveProfileId(first);
        assertEquals(first, off(() -> accounts.validateAccount(store.findProfile(first), sink)).getString("activeProfileId"));
        store.toggleFavorite(first, new JSONObject().put("id", "201").put("type", "movie"));

        // Deleting the active profile moves the active id to the remaining one and removes the
        // deleted profile's favorites; an unknown id gives null.
        JSONObject deleted = off(() -> accounts.deleteAccount(first));
        assertTrue(deleted.getBoolean("deleted"));
        assertEquals(second, deleted.getString("activeProfileId"));
        assertEquals(0, store.loadFavorites(first).length());
        assertNull(accounts.deleteAccount("missing"));

        // Sign-out clears only the active id: the profile is still listed, and deleting the last
        // one yields an empty active id and an empty store.
        store.signOut();
        assertNull(store.getActiveProfile());
        assertFalse(accounts.buildAccountState(store.getActiveProfile()).getBoolean("hasActive"));
        assertEquals(1, store.getProfilesForDisplay().length());
        assertEquals("", off(() -> accounts.deleteAccount(second)).getString("activeProfileId"));
        assertEquals(0, store.loadProfiles().length());
    }
}
