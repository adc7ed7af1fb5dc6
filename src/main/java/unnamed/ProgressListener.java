/*
 * Reports the progress of account and catalog loading to the page: each report is pushed through
 * the bridge as a "progress" event carrying the percentage, the message and the live, movie and
 * series counts known so far.
 */
package unnamed;

import io.deem.cinema.Bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProgressListener {
    public final Bridge bridge;

    public ProgressListener(Bridge bridge) {
        this.bridge = bridge;
    }

    public void onProgress(int percent, String message, int liveCount, int movieCount, int seriesCount) {
        try {
            bridge.pushEvent("progress", new JSONObject()
                    .put("percent", percent)
                    .put("message", message)
                    .put("liveCount", liveCount)
                    .put("movieCount", movieCount)
                    .put("seriesCount", seriesCount));
        } catch (JSONException ignored) {
        }
    }
}
