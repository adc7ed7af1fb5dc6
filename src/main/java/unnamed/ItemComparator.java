/*
 * Orders catalog items for the bridge's in-memory item pages: mode 0 newest first by "added",
 * mode 1 highest "rating" first, mode 2 by "title" ignoring case.
 */
package unnamed;

import java.util.Comparator;

import org.json.JSONObject;

public final class ItemComparator implements Comparator<JSONObject> {
    public final int mode;

    public ItemComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(JSONObject first, JSONObject second) {
        switch (mode) {
            case 0:
                return Long.compare(second.optLong("added", 0L), first.optLong("added", 0L));
            case 1:
                return Double.compare(second.optDouble("rating", 0.0), first.optDouble("rating", 0.0));
            default:
                return first.optString("title", "").compareToIgnoreCase(second.optString("title", ""));
        }
    }
}
