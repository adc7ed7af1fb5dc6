/*
 * Keeps the subscription profiles, the active profile, each profile's favourites and watch
 * history, and the player settings in the app's shared preferences. The profile vault, the
 * favourites and the history are encrypted with an AES-GCM key held in the device keystore; when
 * that keystore cannot be used they are stored as plain JSON, and isKeystoreUsable says which.
 * Writers of the stored lists lock this object.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileStore {
    private static final String KEY_ALIAS = "cinema_profiles_key";
    public final SharedPreferences preferences;
    private SecretKey secretKey;
    private boolean keyChecked;

    public ProfileStore(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("cinema_profiles_v1", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public synchronized boolean isKeystoreUsable() {
        return getOrCreateKey() != null;
    }

    /**
     * Returns Base64 of the 12-byte IV followed by the ciphertext and its tag, or the text itself
     * when the keystore is not usable.
     */
    public String encodeVault(String plainText) {
        SecretKey key;
        synchronized (this) {
            key = getOrCreateKey();
        }
        if (key == null) {
            return plainText;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("تعذر تشفير البيانات المحفوظة", e);
        }
    }

    /**
     * Plain JSON, as written while the keystore was not usable, is returned as it is. Anything
     * that does not decrypt gives null.
     */
    private String decodeVault(String stored) {
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        if (stored.startsWith("[") || stored.startsWith("{")) {
            return stored;
        }
        SecretKey key;
        synchronized (this) {
            key = getOrCreateKey();
        }
        if (key == null) {
            return null;
        }
        try {
            byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, combined, 0, 12));
            return new String(cipher.doFinal(combined, 12, combined.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w("ProfileStore", "stored data could not be decrypted", e);
            return null;
        }
    }

    private SecretKey getOrCreateKey() {
        if (!keyChecked) {
            keyChecked = true;
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore.containsAlias(KEY_ALIAS)) {
                    secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
                } else {
                    KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    keyGen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
                    secretKey = keyGen.generateKey();
                }
            } catch (Exception e) {
                Log.w("ProfileStore", "device keystore not usable", e);
                secretKey = null;
            }
        }
        return secretKey;
    }

    private JSONArray loadArray(String prefKey) {
        String json = decodeVault(preferences.getString(prefKey, ""));
        if (json == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public JSONArray loadProfiles() {
        return loadArray("profiles_vault");
    }

    /**
     * The stored profiles without their password and playlist link.
     */
    public JSONArray getProfilesForDisplay() {
        JSONArray stored = loadProfiles();
        JSONArray out = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject profile = stored.optJSONObject(i);
            if (profile != null) {
                try {
                    JSONObject entry = new JSONObject(profile.toString());
                    entry.remove("password");
                    entry.remove("m3uUrl");
                    out.put(entry);
                } catch (JSONException ignored) {
                }
            }
        }
        return out;
    }

    public JSONObject findProfile(String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return null;
        }
        JSONArray stored = loadProfiles();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject profile = stored.optJSONObject(i);
            if (profile != null && profileId.equals(profile.optString("id"))) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Gives the profile an id and createdAt when it has none, replaces the stored entry with the
     * same id or appends it, and makes it the active profile.
     */
    public synchronized void saveProfile(JSONObject profile) throws JSONException {
        if (profile.optString("id").isEmpty()) {
            profile.put("id", UUID.randomUUID().toString());
        }
        if (!profile.has("createdAt")) {
            profile.put("createdAt", System.currentTimeMillis());
        }
        String profileId = profile.optString("id");
        JSONArray stored = loadProfiles();
        JSONArray updated = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < stored.length(); i++) {
            JSONObject existing = stored.optJSONObject(i);
            if (existing == null) {
                continue;
            }
            if (profileId.equals(existing.optString("id"))) {
                updated.put(profile);
                replaced = true;
            } else {
                updated.put(existing);
            }
        }
        if (!replaced) {
            updated.put(profile);
        }
        preferences.edit()
                .putString("profiles_vault", encodeVault(updated.toString()))
                .putString("active_profile_id", profileId)
                .putBoolean("explicit_sign_out", false)
                .commit();
    }

    public String getActiveProfileId() {
        return preferences.getString("active_profile_id", "");
    }

    public synchronized void setActiveProfileId(String profileId) {
        preferences.edit()
                .putString("active_profile_id", profileId == null ? "" : profileId)
                .putBoolean("explicit_sign_out", false)
                .commit();
    }

    /**
     * Null after a sign-out or when the active id names no stored profile.
     */
    public JSONObject getActiveProfile() {
        if (preferences.getBoolean("explicit_sign_out", false)) {
            return null;
        }
        return findProfile(getActiveProfileId());
    }

    /**
     * Leaves the stored profiles in place; only the active slot is emptied.
     */
    public synchronized void signOut() {
        preferences.edit()
                .putString("active_profile_id", "")
                .putBoolean("explicit_sign_out", true)
                .commit();
    }

    public JSONArray loadFavorites(String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return new JSONArray();
        }
        return loadArray("favs_" + profileId);
    }

    public JSONArray loadHistory(String profileId) {
        if (profileId == null || profileId.isEmpty()) {
            return new JSONArray();
        }
        return loadArray("hist_" + profileId);
    }

    /**
     * Removes the favourite with the item's id and type, or puts the item first when there is
     * none; returns whether it was added.
     */
    public synchronized boolean toggleFavorite(String profileId, JSONObject item) {
        if (profileId == null || profileId.isEmpty() || item == null) {
            Failures.invalidArgument("العنصر غير صالح");
            return false;
        }
        String id = item.optString("id");
        String type = item.optString("type");
        JSONArray favorites = loadFavorites(profileId);
        JSONArray kept = new JSONArray();
        boolean found = false;
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject entry = favorites.optJSONObject(i);
            if (entry != null && id.equals(entry.optString("id")) && type.equals(entry.optString("type"))) {
                found = true;
            } else if (entry != null) {
                kept.put(entry);
            }
        }
        if (!found) {
            JSONArray withItem = new JSONArray().put(item);
            for (int i = 0; i < kept.length(); i++) {
                withItem.put(kept.opt(i));
            }
            kept = withItem;
        }
        preferences.edit().putString("favs_" + profileId, encodeVault(kept.toString())).commit();
        return !found;
    }

    /**
     * A fresh object on every call, with the defaults filled in for keys never saved.
     */
    public JSONObject getPlayerSettings() {
        JSONObject settings;
        try {
            settings = new JSONObject(preferences.getString("player_settings", "{}"));
        } catch (JSONException e) {
            settings = new JSONObject();
        }
        try {
            if (!settings.has("liveStreamFormat")) settings.put("liveStreamFormat", "ts");
            if (!settings.has("networkCacheMs")) settings.put("networkCacheMs", 1500);
            if (!settings.has("playerBufferMb")) settings.put("playerBufferMb", 32);
            if (!settings.has("aspectRatio")) settings.put("aspectRatio", "fit");
            if (!settings.has("autoNextEpisode")) settings.put("autoNextEpisode", true);
        } catch (JSONException ignored) {
        }
        return settings;
    }
}
