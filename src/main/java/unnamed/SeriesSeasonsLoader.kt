/*
 * Builds a season-grouped episode listing for one series and runs a catalog refresh over the live,
 * movie and series sections. Episodes are read from the database and folded into season objects.
 * The refresh passes shared counters and a failure list to refreshSections, then reports the
 * outcome.
 */
package unnamed

import androidx.room.util.performSuspending
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

class SeriesSeasonsLoader(
    val repository: CatalogRepository
) : suspend (CoroutineScope) -> Any? {
    private var params = JSONObject()
    private var seriesId = ""

    constructor(params: JSONObject, repository: CatalogRepository, seriesId: String) : this(repository) {
        this.params = params
        this.seriesId = seriesId
    }

    /** The season listing of the series this loader was built for. */
    override suspend fun invoke(scope: CoroutineScope): Any? = loadSeriesSeasons(params, seriesId)

    /**
     * جلب مواسم الحلقات لمسلسل معين
     */
    suspend fun loadSeriesSeasons(params: JSONObject, seriesId: String): JSONObject? {
        val pid = params.optString("id")
        // Without a series record no listing is built.
        val series = performSuspending(
            db = repository.catalogDao.db,
            isReadOnly = true,
            inTransaction = false,
            block = FilterQuery(pid, "series", seriesId, 3),
        ) as ChannelInfo? ?: return null
        
        val rows = performSuspending(
            db = repository.catalogDao.db,
            isReadOnly = true,
            inTransaction = false,
            block = ProfileDataQuery(5, pid, seriesId),
        ) as List<ChannelInfo>
        
        if (rows.isEmpty()) return null
        
        val seasonsArr = JSONArray()
        var currentSeason: Long = -1
        var episodesArr = JSONArray()
        
        for (ep in rows) {
            // A season opens whenever the number differs from the previous row, so seasons 1,1,2
            // give two entries; a number that reappears later gets another entry.
            if (ep.addedTimestamp != currentSeason) {
                currentSeason = ep.addedTimestamp
                // This array is filled after being placed in the season object, so later episodes
                // land there.
                episodesArr = JSONArray()
                seasonsArr.put(
                    JSONObject()
                        .put("seasonNum", currentSeason)
                        .put("name", "الموسم ${currentSeason}")
                        .put("episodes", episodesArr)
                )
            }
            episodesArr.put(
                repository.buildStreamJson(ep, params)
                    .put("seriesId", seriesId)
                    .put("seriesTitle", series.title)
                    .put("seasonNum", currentSeason)
                    .put("episodeNum", ep.streamNum)
            )
        }
        
        return JSONObject()
            .put("id", seriesId)
            .put("title", series.title)
            .put("poster", series.poster)
            .put("plot", "")
            .put("seasons", seasonsArr)
    }

    /**
     * تحديث الكتالوج من كل نوع محتوى
     */
    suspend fun refreshCatalog(params: JSONObject, liveFormat: String): IntArray? {
        val types = listOf("live", "movie", "series")
        val labels = listOf("القنوات", "الأفلام", "المسلسلات")
        val counts = IntArray(3)
        val fails = Collections.synchronizedList(ArrayList<String>())
        val lock = Any()
        val completed = AtomicInteger(0)
        
        // coroutineScope returns only after every coroutine started inside it ends, so
        // onRefreshFinished runs once all sections are done.
        coroutineScope {
            refreshSections(types, fails, labels, repository, params, liveFormat, lock, counts, completed)
        }
        
        repository.clearCache()
        
        // Any failed section turns the whole result into an IOException that names the failed
        // sections.
        if (fails.isEmpty()) return counts
        throw IOException("لم يكتمل تحديث: ${fails.joinToString("، ")}. تم الاحتفاظ بالأقسام المحملة؛ أعد المحاولة.")
    }
}
