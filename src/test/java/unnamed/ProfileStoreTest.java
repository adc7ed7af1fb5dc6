/*
 * Tests ProfileStore against the Robolectric application's preferences with the keystore provider
 * installed. It covers per-profile favorites keyed by id and type, and history read back from a
 * vault-encoded preference. It also checks that the saved profile vault does not hold a plaintext
 * password, and that player settings merge stored overrides over defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {
    private ProfileStore store;

    @Before
    public void setUp() {
        keystore.AndroidKeyStoreProvider.install();
        store = new ProfileStore(RuntimeEnvironment.getApplication());
    }

    @Test
    public void favoritesToggleByIdAndTypePerProfile() throws Exception {
        // The same id with a different type counts as a separate favorite, so both toggles add.
        assertTrue(store.toggleFavorite("p", new JSONObject().put("id", "7").put("type", "movie")));
        assertTrue(store.toggleFavorite("p", new JSONObject().put("id", "7").put("type", "series")));
        JSONArray favorites = store.loadFavorites("p");
        assertEquals(2, favorites.length());
        // The series entry, added second, comes first in the list.
        assertEquals("series", favorites.getJSONObject(0).getString("type"));
        // Toggling an existing id and type removes it and returns false.
        assertFalse(store.toggleFavorite("p", new JSONObject().put("id", "7").put("type", "movie")));
        assertEquals(1, store.loadFavorites("p").length());
        assertEquals(0, store.loadFavorites("q").length());
        // A null item throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.toggleFavorite("p", null));
    }

    @Test
    public void historyIsReadBackFromTheVaultFormPerProfile() throws Exception {
        String entry = "[{\"id\":\"5\",\"type\":\"episode\",\"positionMs\":4000}]";
        // History for profile "p" lives under "hist_p" as a vault-encoded JSON array.
        store.getPreferences().edit().putString("hist_p", store.encodeVault(entry)).commit();
        assertEquals(4000, store.loadHistory("p").getJSONObject(0).getLong("positionMs"));
        // An empty profile id, like an unknown one, yields an empty array.
        assertEquals(0, store.loadHistory("").length());
        assertEquals(0, store.loadHistory("q").length());
    }

    @Test
    public void vaultIsEncryptedWhenTheKeystoreIsUsable() throws Exception {
        assertTrue(store.isKeystoreUsable());
        JSONObject profile = new JSONObject().put("type", "xtream").put("name", "Home").put("password", "s3cret-pw");
        store.saveProfile(profile);
        // The stored vault string never holds the plaintext password.
        assertFalse(store.getPreferences().getString("profiles_vault", "").contains("s3cret-pw"));
        assertEquals("s3cret-pw", store.findProfile(profile.getString("id")).getString("password"));
    }

    @Test
    public void playerSettingsHaveDefaultsAndComeAsFreshCopies() throws Exception {
        JSONObject defaults = store.getPlayerSettings();
        assertEquals("ts", defaults.getString("liveStreamFormat"));
        assertEquals(1500, defaults.getInt("networkCacheMs"));
        assertEquals(32, defaults.getInt("playerBufferMb"));
        assertEquals("fit", defaults.getString("aspectRatio"));
        assertTrue(defaults.getBoolean("autoNextEpisode"));
        // No deviceMode is set by default.
        assertEquals("", defaults.optString("deviceMode", ""));

        // The stored settings are partial: only playerBufferMb and deviceMode.
        store.getPreferences().edit().putString("player_settings", "{\"playerBufferMb\":64,\"deviceMode\":\"tv\"}").commit();
        // Changing the returned object does not change what the next call returns, so each call
        // builds a fresh copy.
        store.getPlayerSettings().put("playerBufferMb", 8);
        JSONObject merged = store.getPlayerSettings();
        // Stored keys override the defaults, and keys not stored, such as networkCacheMs, keep
        // their defaults.
        assertEquals(64, merged.getInt("playerBufferMb"));
        assertEquals("tv", merged.getString("deviceMode"));
        assertEquals(1500, merged.getInt("networkCacheMs"));
    }
}
