/*
 * The app's log helper: messages go to android.util.Log under one tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Cinema";

    private Logger() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
