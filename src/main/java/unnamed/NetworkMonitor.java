/*
 * Answers what the network looks like right now, for the activity's network events.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkMonitor {
    public final DeviceInfo deviceInfo;

    public NetworkMonitor(Context context) {
        this.deviceInfo = new DeviceInfo(context);
    }

    public JSONObject latestStatus() {
        try {
            return deviceInfo.networkStatus();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
