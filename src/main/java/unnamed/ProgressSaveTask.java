/*
 * Saves a watch position into the active profile's history: the item goes first with its
 * position, duration and time, replacing the older entry for the same id and type.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgressSaveTask implements Runnable {
    public final PlayerController controller;
    public final String itemJson;
    public final String streamUrl;
    public final long positionMs;
    public final long durationMs;

    public ProgressSaveTask(PlayerController controller, String itemJson, String streamUrl, long positionMs, long durationMs) {
        this.controller = controller;
        this.itemJson = itemJson;
        this.streamUrl = streamUrl;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
    }

    @Override
    public void run() {
        ProfileStore store = controller.profileStore;
        String profileId = store.getActiveProfileId();
        // Without an active profile there is no history to write to, so the position is dropped.
        if (profileId == null || profileId.isEmpty()) return;
        try {
            // The item's own JSON gains the stream URL, position, duration and wall-clock time; a
            // malformed itemJson throws JSONException, caught below, and nothing is saved.
            JSONObject entry = new JSONObject(itemJson).put("streamUrl", streamUrl).put("positionMs", positionMs)
                    .put("durationMs", durationMs).put("watchedAt", System.currentTimeMillis());
            String id = entry.optString("id");
            String type = entry.optString("type");
            // Holding the store's lock across load, rebuild and write keeps two saves that lock
            // the same store from overwriting each other's entries.
            synchronized (store) {
                JSONArray history = store.loadHistory(profileId);
                // The new entry goes first, and the loop copies older entries except any with the
                // same id and type; saving movie 7 over [series 7, movie 7] gives [movie 7, series
                // 7].
                JSONArray updated = new JSONArray().put(entry);
                for (int i = 0; i < history.length(); i++) {
                    JSONObject old = history.optJSONObject(i);
                    if (old != null && !(id.equals(old.optString("id")) && type.equals(old.optString("type")))) {
                        updated.put(old);
                    }
                }
                // The list is stored under hist_ plus the profile id, encoded by encodeVault;
                // apply writes to disk asynchronously.
                store.getPreferences().edit().putString("hist_" + profileId, store.encodeVault(updated.toString())).apply();
            }
        } catch (JSONException ignored) {
        }
    }
}
