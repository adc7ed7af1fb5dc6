/*
 * Returns a stream's short programme guide, serving a database-cached copy when it is recent and
 * otherwise fetching it from the provider's player API and caching the decoded result. Only xtream
 * sources, and sources without a type, get a guide; other sources, failed requests and empty bodies
 * all yield an empty array.
 */
package unnamed

import androidx.room.util.performSuspending
import kotlinx.coroutines.CoroutineScope
import okhttp3.internal.readBomAsCharset
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EpgFetcher(
    private val params: JSONObject,
    private val api: CatalogRepository,
    private val streamId: String
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = fetchEpg()

    suspend fun fetchEpg(): JSONArray? {
        if (params.optString("type", "xtream") != "xtream") {
            return JSONArray()
        }
        
        val pid = params.optString("id", "default")
        val now = System.currentTimeMillis()
        val table = api.catalogDao
        val cached = performSuspending(
            db = table.db,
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
        
        val url = api.buildApiUrl(params, "get_short_epg", "&stream_id=${StringUtils.urlEncode(streamId)}&limit=4")
        val resp = api.clients.service.get(url, null, null)
        if (!resp.isSuccessful) return JSONArray()
        
        val body = resp.body ?: return JSONArray()
        
        // Both the body and its source are closed after reading; the charset comes from the
        // content type, falling back to UTF-8, then passes through readBomAsCharset.
        val raw = body.use {
            val src = body.source()
            src.use {
                val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                src.readString(src.readBomAsCharset(charset))
            }
        }
        
        // An empty body, or one that is not a JSON object, gives an empty array too.
        val arr = (try { JSONObject(raw) } catch (e: JSONException) { null })?.optJSONArray("epg_listings")
            ?: return JSONArray()
        val out = JSONArray()
        
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            out.put(
                JSONObject()
                    .put("title", with(api) { e.optString("title", "").decodeBase64Contents() })
                    .put("description", with(api) { e.optString("description", "").decodeBase64Contents() })
                    .put("start", e.optString("start", ""))
                    .put("end", e.optString("end", ""))
            )
        }
        
        // The cache entry is stamped with the time taken before the request, and is written only
        // when the response parsed.
        performSuspending(
            db = table.db,
            isReadOnly = false,
            inTransaction = true,
            block = CacheWrite(table, 0, EpgCacheEntry(pid, streamId, out.toString(), now)),
        )
        return out
    }
}
