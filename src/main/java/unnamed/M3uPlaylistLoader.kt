/*
 * Downloads the M3U playlist at url while holding the repository's rate limiter, sending
 * the stored ETag and Last-Modified values of a previous "grouped:" entry so the server can reply
 * 304. A 304 keeps the stored rows, refreshes that entry's timestamp and returns the stored
 * counts. Error codes and HTML pages raise exceptions. Otherwise the body is streamed through
 * PlaylistParser into either the source group itself or a uniquely named staging group, and
 * PlaylistCacheWriter then commits the result in one database transaction.
 */
package unnamed

import java.io.IOException
import java.util.Locale
import androidx.room.withTransaction

class M3uPlaylistLoader(
    private val repository: CatalogRepository,
    private val playlistId: String,
    private val url: String
) {
    suspend fun load(): PlaylistResult {
        val validateLinks = false
        val progress: ProgressListener? = null
        // Acquired before the try, so the release in the finally block runs on every return or
        // throw after this point.
        repository.rateLimiter.acquire()
        try {
            // A full download is forced when links are validated; otherwise the stored entry allows a conditional request
            val previous = if (validateLinks) null else repository.catalogDao.getSyncState(playlistId, "m3u")
            // Only entries whose format starts with "grouped:" supply validators, and empty
            // strings go out as null so no blank conditional header is sent.
            val cachedGroups = previous?.takeIf { it.contentHash.startsWith("grouped:") }

            val result = repository.clients.service.get(
                url,
                cachedGroups?.etag?.takeIf { it.isNotEmpty() },
                cachedGroups?.lastModified?.takeIf { it.isNotEmpty() }
            )
            val statusCode = result.code
            // A 304 without a usable stored entry falls through to the body check below and is
            // then treated as a failed download.
            if (statusCode == 304 && cachedGroups != null) {
                val liveCount = repository.catalogDao.countStreams(playlistId, "live")
                val movieCount = repository.catalogDao.countStreams(playlistId, "movie")
                val seriesCount = repository.catalogDao.countStreams(playlistId, "series")
                repository.catalogDao.saveEntry(cachedGroups.copy(lastSyncedAtMs = System.currentTimeMillis()))
                progress?.onProgress(100, "قائمة التشغيل محدثة بالفعل!", liveCount, movieCount, seriesCount)
                return PlaylistResult(liveCount, movieCount, seriesCount, emptyList(), emptyList(), emptyList(), emptyList(), cachedGroups.contentHash)
            }

            val body = result.body
            if (!result.isSuccessful || body == null) {
                // Only 401, 403, 404 and 410 count as a bad link; any other failure, such as 500,
                // becomes an IOException.
                if (statusCode == 401 || statusCode == 410 || statusCode == 403 || statusCode == 404) {
                    throw PlaylistException("رابط M3U غير صالح أو منتهي الصلاحية (رمز الاستجابة " + statusCode + ")")
                }
                throw IOException("تعذر تحميل قائمة M3U من الخادم (رمز الاستجابة " + statusCode + ")")
            }

            // A missing header becomes an empty string and passes the check; lowercasing lets
            // "Text/HTML; charset=utf-8" match. The body is closed here because the use block
            // further down is never reached.
            val contentType = result.headers["Content-Type"]?.lowercase(Locale.US) ?: ""
            if (contentType.contains("text/html") || contentType.contains("application/xhtml")) {
                body.close()
                throw PlaylistException("الرابط المدخل يفتح صفحة ويب وليس ملف قائمة تشغيل M3U صالح")
            }

            // With OkHttp this is the URL of the final request after redirects, and it is passed
            // to the parser instead of url.
            val effectiveSourceUrl = result.request.url.toString()
            val etagHeader = result.headers["ETag"] ?: ""
            val lastModifiedHeader = result.headers["Last-Modified"] ?: ""
            val shouldCache = playlistId.isNotEmpty()

            val isReplaceMode: Boolean
            val tmpGroup: String
            val liveCount = repository.catalogDao.countStreams(playlistId, "live")
            val movieCount = repository.catalogDao.countStreams(playlistId, "movie")
            val seriesCount = repository.catalogDao.countStreams(playlistId, "series")
            // With 0 stored rows, parsing writes straight into playlistId in replace mode.
            // Otherwise the group is "__stage_m3u_" plus the playlist id plus a nanoTime suffix,
            // which keeps it apart from the live rows.
            val totalCount = liveCount + movieCount + seriesCount

            // With stored content present, the new playlist is parsed into a staging group first
            if (totalCount == 0) { tmpGroup = playlistId; isReplaceMode = true
            } else { tmpGroup = "__stage_m3u_" + playlistId + "_" + System.nanoTime(); isReplaceMode = false }

            val loadedGroups = HashSet<String>()
            try {
                val parsed: PlaylistResult = body.use { body ->
                    val stream = body.byteStream()
                    val options = ParseOptions(shouldCache, repository, isReplaceMode, loadedGroups, playlistId)
                    val dispatcher = SuspendDispatcher(1, progress)
                    PlaylistParser.parsePlaylistStream(tmpGroup, stream, effectiveSourceUrl, options, dispatcher)
                        ?: throw PlaylistException("قائمة M3U تجاوزت حد الحجم؛ تم الاحتفاظ بالمحتوى السابق")
                }

                if (validateLinks) {
                    progress?.onProgress(82, "جاري فحص صلاحية روابط البث…", parsed.liveCount, parsed.movieCount, parsed.seriesCount)
                    repository.validateM3uLinks(parsed.sampleUrls)
                }

                if (shouldCache) {
                    // If parsing yields 0 rows while, for example, 120 are stored, the IOException
                    // is caught below, the staging rows are deleted and the stored content
                    // survives.
                    if (parsed.liveCount + parsed.movieCount + parsed.seriesCount == 0) {
                        val storedLive = repository.catalogDao.countStreams(playlistId, "live")
                        val storedMovies = repository.catalogDao.countStreams(playlistId, "movie")
                        val storedSeries = repository.catalogDao.countStreams(playlistId, "series")
                        if ((storedLive + storedMovies + storedSeries) > 0) {
                            throw IOException("أعاد الخادم قائمة فارغة؛ تم الاحتفاظ بالمحتوى المحفوظ")
                        }
                    }
                    val database = repository.database
                    // The writer also receives the new ETag and Last-Modified values, so the next
                    // load can make a conditional request. The cache is cleared only after the
                    // insert finishes.
                    val writer = PlaylistCacheWriter(isReplaceMode, repository, tmpGroup, playlistId, parsed, etagHeader, lastModifiedHeader)
                    database.withTransaction(writer)
                    repository.clearCache()
                }
                return parsed
            } catch (e: Throwable) {
                // Drop the staged entries so a failed import leaves the stored content untouched
                if (shouldCache && !isReplaceMode) {
                    try {
                        // Failures during cleanup are swallowed so the original exception is
                        // rethrown. In replace mode nothing is deleted, because those rows were
                        // written under playlistId itself.
                        repository.catalogDao.deleteSource(tmpGroup)
                    } catch (ignored: Throwable) {
                    }
                }
                throw e
            }
        } finally {
            repository.rateLimiter.release()
        }
    }
}
