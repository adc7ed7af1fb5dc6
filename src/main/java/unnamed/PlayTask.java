/*
 * Starts an item the page asked for: its stream from the saved position in the profile's history
 * (live streams from the start), with the saved player settings.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayTask implements Runnable {
    public final PlayerController player;
    public final JSONObject item;
    public final String profileId;

    public PlayTask(PlayerController player, JSONObject item, String profileId) {
        this.player = player;
        this.item = item;
        this.profileId = profileId;
    }

    @Override
    public void run() {
        player.cancelReconnect();
        player.reconnectAttempts = 0;
        player.reconnectPending = false;
        player.itemJson = item;
        player.streamUrl = item.optString("streamUrl", "");
        player.startPlayback(player.streamUrl, savedPosition(), player.profileStore.getPlayerSettings());
    }

    public long savedPosition() {
        String type = item.optString("type", "live");
        if ("live".equals(type)) return 0L;
        JSONArray history = player.profileStore.loadHistory(profileId);
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (entry != null && item.optString("id").equals(entry.optString("id")) && type.equals(entry.optString("type"))) {
                return entry.optLong("positionMs", 0L);
            }
        }
        return 0L;
    }
}
