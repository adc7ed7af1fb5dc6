/*
 * What the bridge reports about the device: the application context (also used to start other
 * apps), the current network state and the app's own version details.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {
    public final Context context;

    public DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * online is true when the active network offers internet access; type names its transport,
     * or "none" without a network.
     */
    public JSONObject networkStatus() throws JSONException {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        String type = "none";
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = "ethernet";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "wifi";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "cellular";
            } else {
                type = "other";
            }
        }
        return new JSONObject()
                .put("online", capabilities != null
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                .put("type", type);
    }

    public JSONObject appInfo(boolean keystoreUsable) throws JSONException {
        JSONObject info = new JSONObject().put("packageName", context.getPackageName());
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", packageInfo.versionName);
            info.put("versionCode", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return info.put("keystoreUsable", keystoreUsable);
    }
}
