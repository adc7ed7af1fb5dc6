/*
 * Returns a stream's short programme guide, serving a database-cached copy when it is recent and
 * otherwise fetching it from the provider's player API and caching the decoded result. Only xtream
 * sources, and sources without a type, get a guide; other sources, failed requests and empty bodies
 * all yield an empty array.
 */
package unnamed

import androidx.room.util.performSuspending
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EpgFetcher(
    private val params: JSONObject,
    private val repository: CatalogRepository,
    private val streamId: String
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = fetchEpg()

    suspend fun fetchEpg(): JSONArray? {
        if (params.optString("type", "xtream") != "xtream") {
            return JSONArray()
        }
        
        val pid = params.optString("id", "default")
        val now = System.currentTimeMillis()
        val dao = repository.catalogDao
        val cached = performSuspending(
            db = dao.db,
            isReadOnly = true,
            inTransaction = false,
            block = ProfileDataQuery(4, pid, streamId),
        ) as EpgCacheEntry?
        
        // A cached listing younger than 15 minutes is reused
        if (cached != null && (now - cached.cachedAtMs) < 15 * 60 * 1000L) {
            // Reuses a copy saved 10 minutes ago but refetches one from 16 minutes ago; unparsable
            // cached text gives an empty array.
            return try { JSONArray(cached.payloadJson) } catch (e: Exception) { JSONArray() }
        }
        
        val url = repository.buildApiUrl(params, "get_short_epg", "&stream_id=${StringUtils.urlEncode(streamId)}&limit=4")
        val resp = repository.clients.service.get(url, null, null)
        if (!resp.isSuccessful) return JSONArray()
        
        val body = resp.body ?: return JSONArray()
        
        // The body is closed after reading; the charset comes from the content type, falling back
        // to UTF-8, and a byte-order mark overrides it.
        val raw = body.string()
        
        // An empty body, or one that is not a JSON object, gives an empty array too.
        val arr = (try { JSONObject(raw) } catch (e: JSONException) { null })?.optJSONArray("epg_listings")
            ?: return JSONArray()
        val out = JSONArray()
        
        for (i in 0 until arr.length()) {
            val entry = arr.optJSONObject(i) ?: continue
            out.put(
                JSONObject()
                    .put("title", with(repository) { entry.optString("title", "").decodeBase64Contents() })
                    .put("description", with(repository) { entry.optString("description", "").decodeBase64Contents() })
                    .put("start", entry.optString("start", ""))
                    .put("end", entry.optString("end", ""))
            )
        }
        
        // The cache entry is stamped with the time taken before the request, and is written only
        // when the response parsed.
        performSuspending(
            db = dao.db,
            isReadOnly = false,
            inTransaction = true,
            block = CacheWrite(dao, 0, EpgCacheEntry(pid, streamId, out.toString(), now)),
        )
        return out
    }
}
