/*
 * Searches the active profile's catalog for the bridge. With a catalog repository the search runs
 * through the repository's searchMedia; without one, the titles of the live, movie and series
 * lists are matched by substring. The generation counter is bumped when the bridge shuts down,
 * and a search that sees it change stops instead of answering.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchEngine {
    public final IptvCatalog catalog;
    public final AtomicInteger generation = new AtomicInteger();

    public SearchEngine(IptvCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Returns query, filter, searchScopeCategory, stale, items, total, offset and hasMore. The
     * filter live, movie or series searches that type alone, any other value all three.
     */
    public JSONObject search(JSONObject profile, String query, String filter, int offset, int limit,
                             String liveStreamFormat) throws IOException, JSONException {
        int startGeneration = generation.get();
        CatalogRepository repository = catalog.repository;
        if (repository != null) {
            JSONObject result = (JSONObject) StringUtils.runBlocking(EmptyCoroutineContext.INSTANCE,
                    (coroutineScope, continuation) -> MediaSearchContinuationKt.searchMedia(limit, offset, repository,
                            query, filter, liveStreamFormat, profile, (Continuation) continuation));
            checkGeneration(startGeneration);
            return result;
        }

        String normalizedQuery = StringUtils.normalize(query == null ? "" : query);
        String scope = filter == null ? "all" : filter;
        int pageSize = Math.max(10, Math.min(80, limit));
        int start = Math.max(0, offset);
        List<String> types = "live".equals(scope) || "movie".equals(scope) || "series".equals(scope)
                ? Collections.singletonList(scope)
                : Arrays.asList("live", "movie", "series");
        ArrayList<JSONObject> matches = new ArrayList<>();
        if (!normalizedQuery.isEmpty()) {
            for (String type : types) {
                for (JSONObject item : catalog.listStreams(profile, type, "all", liveStreamFormat)) {
                    if (StringUtils.normalize(item.optString("title", "")).contains(normalizedQuery)) {
                        matches.add(item);
                    }
                }
                checkGeneration(startGeneration);
            }
        }
        JSONArray items = new JSONArray();
        int end = Math.min(matches.size(), start + pageSize);
        for (int i = start; i < end; i++) {
            items.put(matches.get(i));
        }
        return new JSONObject()
                .put("query", query == null ? "" : query)
                .put("filter", scope)
                .put("searchScopeCategory", "all")
                .put("stale", false)
                .put("items", items)
                .put("total", matches.size())
                .put("offset", normalizedQuery.isEmpty() ? 0 : start)
                .put("hasMore", start + items.length() < matches.size());
    }

    private void checkGeneration(int startGeneration) {
        if (generation.get() != startGeneration) {
            throw new CancellationException("search stopped");
        }
    }
}
