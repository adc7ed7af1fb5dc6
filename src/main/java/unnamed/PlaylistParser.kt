/*
 * Reads an M3U playlist line by line, pairing each #EXTINF attribute line (and any #EXTGRP line)
 * with the next stream URL line, classifying each entry as live, movie or series, and handing the
 * parsed entries to ParseOptions.consume in batches. Attribute state (title, logo, group, tvg-id)
 * lives in local variables between the directive lines and the URL line, and is reset once an
 * entry is emitted. Group names are collected per type in first-seen order and turned into
 * ChannelEntry lists by buildEntries at the end. The result also carries the counts, up to three
 * sample URLs and an order-sensitive content signature. Oversized input yields null, while HTML
 * pages and playlists without usable entries throw PlaylistException.
 */
package unnamed

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import unnamed.StringUtils.isHttpUrl
import unnamed.StringUtils.normalizeUrl

object PlaylistParser {
    /**
     * The cap counts characters, not bytes, and adds one per line for the stripped terminator, so
     * a file of 512 Mi chars including newlines is the largest accepted.
     */
    private const val MAX_PARSED_CHARS = 512L * 1024L * 1024L

    /**
     * The order index comes from the map's iteration order; callers pass LinkedHashMaps, so the
     * index is the position at which each group first appeared in the playlist.
     */
    fun buildEntries(
        playlistKey: String,
        typeName: String,
        groups: Map<String, String>
    ): ArrayList<ChannelEntry> =
        ArrayList<ChannelEntry>(groups.size).also { out ->
            for ((orderIndex, group) in groups.entries.withIndex()) {
                out.add(
                    ChannelEntry(
                        playlistKey,
                        typeName,
                        group.key,
                        group.value,
                        orderIndex
                    )
                )
            }
        }

    // Season/episode marker: SxxEyy, NxM or the Arabic season/episode form
    private val EPISODE_PATTERN =
        """(?i)\bS(\d{1,3})[ ._-]*E(\d{1,4})\b|\b(\d{1,3})x(\d{1,4})\b|الموسم\s*(\d{1,3})\s*[-–: ]*الحلقة\s*(\d{1,4})""".toRegex()

    suspend fun parsePlaylist(
        playlistKey: String,
        reader: BufferedReader,
        baseUrl: String?,
        parseOptions: ParseOptions,
        progress: ((Int, Int, Int) -> Unit)?
    ): ParseResult? {
        // LinkedHashMap keeps groups in first-seen order, and putIfAbsent below keeps the first
        // title for each id.
        val liveGroups = LinkedHashMap<String, String>(128)
        val movieGroups = LinkedHashMap<String, String>(128)
        val seriesGroups = LinkedHashMap<String, String>(128)
        val pending = ArrayList<ChannelInfo>(1500)
        val sampleUrls = ArrayList<String>(3)
        var title = ""
        var logo = ""
        var groupTitle = "عام"
        var tvgId = ""
        // Access-ordered map used only as a seen set: put returns null the first time an id is
        // stored, which is what decides whether a series header entry is emitted.
        val seenSeriesItemIds = LinkedHashMap<String, Boolean>(8192, 0.75f, true)
        // A base URL that is empty or fails to parse leaves baseUri null, so relative URL lines
        // are then kept unresolved.
        val baseUri = baseUrl?.takeIf { it.isNotEmpty() }?.let {
            try {
                URL(it)
            } catch (_: Exception) {
                null
            }
        }

        var nonEmptyLines = 0
        var liveCount = 0
        var movieCount = 0
        var seriesCount = 0
        var hasExtM3u = false
        var firstBatchFlushed = false
        var implicitIndex = 0
        var parsedChars = 0L
        // Seed for the rolling hash that every emitted entry folds into and that ends up in
        // contentSignature.
        var fingerprint = 1125899906842597L

        while (true) {
            val rawLine = reader.readLine() ?: break
            // Counting happens before the size check, so the line that crosses the cap aborts the
            // whole parse with null rather than a partial result; entries already passed to
            // consume stay delivered.
            parsedChars += rawLine.length + 1L
            if (parsedChars > MAX_PARSED_CHARS) {
                Logger.i("قائمة M3U تجاوزت حد الحجم؛ تم الاحتفاظ بالمحتوى السابق")
                return null
            }
            // The byte-order mark is stripped only while no non-empty line has been seen, so it is
            // removed from the first real line alone.
            val line =
                (if (nonEmptyLines == 0 && rawLine.isNotEmpty() && rawLine[0] == '\uFEFF') rawLine.substring(
                    1
                ) else rawLine).trim()
            if (line.isEmpty()) continue
            nonEmptyLines++
            // Reject HTML pages served instead of a playlist
            if (nonEmptyLines <= 5) {
                val lower = line.lowercase(Locale.US)
                if (lower.startsWith("<!doctype html") || lower.startsWith("<html") || lower.startsWith("<head") || lower.startsWith("<body")) {
                    throw PlaylistException("الرابط لا يحتوي على قائمة M3U صالحة (تم استلام صفحة HTML)")
                }
            }

            when {
                line[0] == '#' -> {
                    when {
                        line.startsWith("#EXTINF") -> {
                            // Every #EXTINF starts from a clean state, so attributes from an
                            // earlier #EXTINF that had no URL line do not leak into this one.
                            logo = ""
                            groupTitle = "عام"
                            tvgId = ""
                            title = ""
                            val length = line.length
                            // Scanning starts after the seven characters of "#EXTINF", and the key
                            // walk-back below never goes below that position.
                            var attrStart = 7
                            // Quote tracking keeps a comma inside a quoted value from being taken
                            // as the start of the display title.
                            var quote = '\u0000'
                            var commaIndex = -1
                            while (attrStart < length) {
                                val ch = line[attrStart]
                                when {
                                    quote != '\u0000' -> {
                                        if (ch == quote) quote = '\u0000'
                                        attrStart++
                                    }

                                    ch == '"' || ch == '\'' -> {
                                        quote = ch
                                        attrStart++
                                    }

                                    ch == ',' -> {
                                        commaIndex = attrStart
                                        break
                                    }

                                    // On '=', the key is found by walking back over spaces and
                                    // then over letters, digits, '-' and '_', and is lower-cased
                                    // so TVG-LOGO and tvg-logo match.
                                    ch == '=' -> {
                                        var keyEnd = attrStart - 1
                                        while (keyEnd >= 7 && line[keyEnd] == ' ') keyEnd--
                                        var keyStart = keyEnd
                                        while (keyStart > 7) {
                                            val c = line[keyStart - 1]
                                            if ((c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || c == '-' || c == '_') {
                                                keyStart--
                                            } else break
                                        }
                                        val key = if (keyStart <= keyEnd) {
                                            line.substring(keyStart, keyEnd + 1).lowercase(Locale.US)
                                        } else ""
                                        var valueStart = attrStart + 1
                                        while (valueStart < length && line[valueStart] == ' ') valueStart++
                                        if (valueStart < length && (line[valueStart] == '"' || line[valueStart] == '\'')) {
                                            val valueQuote = line[valueStart]
                                            valueStart++
                                            val valueEnd = line.indexOf(valueQuote, valueStart)
                                            // For tvg-id="a" group-title="News, World",CNN the
                                            // quoted group value is taken whole, the scan resumes
                                            // after its closing quote, and the first bare comma
                                            // gives the title CNN.
                                            if (valueEnd >= valueStart) {
                                                when (key) {
                                                    "tvg-id", "group-title", "tvg-logo", "tvg-name" -> {
                                                        val value = line.substring(valueStart, valueEnd).trim()
                                                        when (key) {
                                                            "tvg-name" -> if (title.isEmpty()) title = value
                                                            "tvg-logo" -> logo = value
                                                            "group-title" -> if (value.isNotEmpty()) groupTitle =
                                                                value

                                                            "tvg-id" -> tvgId = value
                                                            "__title__" -> if (value.isNotEmpty()) title = value
                                                        }
                                                    }
                                                }
                                                // Jumping past the closing quote stops '=' or ','
                                                // inside the value from being read as attribute
                                                // syntax.
                                                attrStart = valueEnd + 1
                                                continue
                                            }
                                        }
                                        attrStart++
                                    }

                                    else -> attrStart++
                                }
                            }

                            // The text after the comma overrides tvg-name whenever it is
                            // non-empty; tvg-name is kept only when that text is missing or blank.
                            if (commaIndex >= 0 && commaIndex + 1 < length) {
                                val fallbackTitle = line.substring(commaIndex + 1).trim()
                                if (fallbackTitle.isNotEmpty()) title = fallbackTitle
                            }
                        }

                        // #EXTGRP is applied whenever it appears between #EXTINF and the URL, so a
                        // later #EXTGRP replaces group-title.
                        line.startsWith("#EXTGRP:") -> {
                            val extGroup = line.substring(8).trim()
                            if (extGroup.isNotEmpty()) groupTitle = extGroup
                        }

                        line.startsWith("#EXTM3U") -> hasExtM3u = true
                        // HLS variant lines give a placeholder title only when no #EXTINF title is
                        // pending.
                        line.startsWith("#EXT-X-STREAM-INF") -> if (title.isEmpty()) title =
                            "بث مباشر (HLS)"
                    }
                }

                else -> {
                    // Absolute http(s) URLs are kept, scheme-less paths are resolved against
                    // baseUri and normalized again, and anything else (another scheme, a failed
                    // resolution) is kept as written.
                    val streamUrl = normalizeUrl(line)
                        .let { rawUrl ->
                            when {
                                rawUrl.isEmpty() -> ""
                                rawUrl.startsWith("http://", ignoreCase = true) || rawUrl.startsWith(
                                    "https://",
                                    ignoreCase = true
                                ) -> rawUrl

                                baseUri != null && !rawUrl.contains(':') -> try {
                                    normalizeUrl(URL(baseUri, rawUrl).toString())
                                } catch (_: Exception) {
                                    rawUrl
                                }

                                else -> rawUrl
                            }
                        }
                    // Lines rejected here do not advance the index or reset the pending
                    // attributes, so those attributes carry over to the next URL line.
                    if (!isHttpUrl(streamUrl)) continue

                    implicitIndex++
                    val urlLower = streamUrl.lowercase(Locale.US)
                    val groupLower = groupTitle.lowercase(Locale.US)
                    // Series is tested first, so a URL ending in .mkv under a group named "Series"
                    // is classed as series, not movie.
                    val inferredType = when {
                        urlLower.contains("/series/") || groupLower.contains("series") || groupLower.contains("مسلسلات") -> "series"
                        urlLower.contains("/movie/") || urlLower.endsWith(".mp4") ||
                                urlLower.endsWith(".mkv") || urlLower.endsWith(".avi") ||
                                groupLower.contains("movie") || groupLower.contains("vod") ||
                                groupLower.contains("أفلام") || groupLower.contains("افلام") -> "movie"

                        else -> "live"
                    }

                    // The type prefix keeps one group title under separate ids per type; the hash
                    // is masked to stay non-negative, so ids look like live_grp_ followed by
                    // digits.
                    val stableGroupId = inferredType + "_grp_" + (groupTitle.hashCode() and 0x7FFFFFFF)
                    // Untitled entries are named from the running index, so the third emitted
                    // entry without a title gets the number 3.
                    val name = title.ifEmpty { "قناة $implicitIndex" }
                    // The hash depends on entry order and wraps on overflow; it is printed in hex
                    // after the total, for example 120_ followed by the hex digits.
                    fingerprint = (fingerprint * 31L + name.hashCode()) * 31L + streamUrl.hashCode()
                    if (sampleUrls.size < 3) sampleUrls.add(streamUrl)

                    if (inferredType == "movie") {
                        movieGroups.putIfAbsent(stableGroupId, groupTitle)
                        movieCount++
                    } else {
                        val groupsForType =
                            if (inferredType == "series") seriesGroups else liveGroups
                        groupsForType.putIfAbsent(stableGroupId, groupTitle)
                        // liveCount excludes series because series are counted as distinct series
                        // items further down, not per episode.
                        if (inferredType != "series") liveCount++
                    }
                    // Channel ids come from the entry's position, so inserting a line earlier in
                    // the playlist shifts the ids of all later entries.
                    val channelId = "m3u_" + implicitIndex
                    val parsedInfo = ChannelInfo(
                        playlistKey,
                        inferredType,
                        channelId,
                        name,
                        StringUtils.normalize(name),
                        logo,
                        stableGroupId,
                        groupTitle,
                        streamUrl,
                        "",
                        tvgId,
                        implicitIndex,
                        0.0,
                        "",
                        "",
                        implicitIndex.toLong(),
                        implicitIndex
                    )

                    // For "Show Name S02E05" the marker gives season 2, episode 5 and series name
                    // "Show Name"; "Show 3x07" uses the second alternative, giving season 3,
                    // episode 7.
                    if (inferredType == "series") {
                        val episode = EPISODE_PATTERN.find(name)
                        val seriesName = episode?.let { match ->
                            name.substring(0, match.range.first).trimEnd(' ', '-', '.', '_', ':')
                        }?.ifEmpty { name } ?: name
                        val season = episode?.groups?.let { groups ->
                            (groups[1]?.value ?: groups[3]?.value ?: groups[5]?.value)?.toIntOrNull()
                        } ?: 1
                        val episodeNumber = episode?.groups?.let { groups ->
                            (groups[2]?.value ?: groups[4]?.value ?: groups[6]?.value)?.toIntOrNull()
                        } ?: 1
                        val seriesKey = stableGroupId + "|" + StringUtils.normalize(seriesName) +
                                (if (episode != null) "" else "|$implicitIndex")
                        // A name-based UUID makes the id deterministic, so the same group and
                        // series name give the same id on every parse.
                        val seriesItemId = "m3us_" + UUID.nameUUIDFromBytes(
                            seriesKey.toByteArray(StandardCharsets.UTF_8)
                        )
                        // Only the first episode of a series adds a header entry, with an empty
                        // stream URL and the series name; seriesCount counts these headers.
                        if (seenSeriesItemIds.put(seriesItemId, true) == null) {
                            seriesCount++
                            pending.add(
                                parsedInfo.copy(
                                    itemId = seriesItemId,
                                    title = seriesName,
                                    normalizedTitle = StringUtils.normalize(seriesName),
                                    streamUrl = ""
                                )
                            )
                        }

                        // Every episode is also emitted, pointing at its header via categoryId.
                        pending.add(
                            parsedInfo.copy(
                                type = "episode", categoryId = seriesItemId,
                                addedTimestamp = season.toLong(),
                                streamNum = episodeNumber
                            )
                        )
                    } else {
                        pending.add(parsedInfo)
                    }
                    // Clearing the attributes after each URL means a bare URL line with no #EXTINF
                    // gets the default group and an index-based name.
                    title = ""
                    logo = ""
                    groupTitle = "عام"
                    tvgId = ""

                    // The first batch is flushed after 40 entries so the consumer sees results
                    // early; later batches wait for 1500.
                    val bufferLimit = if (firstBatchFlushed) 1500 else 40
                    if (pending.size >= bufferLimit) {
                        // A copy is passed because pending is cleared and reused right after the
                        // call.
                        parseOptions.consume(ArrayList(pending))
                        pending.clear()
                        firstBatchFlushed = true
                        progress?.invoke(liveCount, movieCount, seriesCount)
                    }
                }
            }
        }
        // Remaining entries are flushed before the zero check, so consume may still be called just
        // before an exception is thrown.
        if (pending.isNotEmpty()) {
            parseOptions.consume(ArrayList(pending))
            pending.clear()
        }

        val total = liveCount + movieCount + seriesCount
        // Total counts live entries, movies and series headers; the message depends on whether an
        // #EXTM3U header was seen.
        if (total == 0) {
            val reason = if (hasExtM3u) "قائمة M3U فارغة ولا تحتوي على قنوات أو روابط بث صالحة"
            else "الملف ليس قائمة تشغيل M3U صالحة ولا يحتوي على روابط بث"
            throw PlaylistException(reason)
        }
        progress?.invoke(liveCount, movieCount, seriesCount)
        return ParseResult(
            liveCount = liveCount,
            movieCount = movieCount,
            seriesCount = seriesCount,
            liveGroups = buildEntries(playlistKey, "live", liveGroups),
            movieGroups = buildEntries(playlistKey, "movie", movieGroups),
            seriesGroups = buildEntries(playlistKey, "series", seriesGroups),
            sampleUrls = sampleUrls,
            contentSignature = "${total}_${fingerprint.toString(16)}"
        )
    }

    /**
     * Decodes the stream as UTF-8 through a 64 KiB buffer; use closes the reader, and with it the
     * stream, on every exit, including null returns and exceptions.
     */
    suspend fun parsePlaylistStream(
        playlistKey: String,
        stream: InputStream,
        baseUrl: String?,
        options: ParseOptions,
        progress: ((Int, Int, Int) -> Unit)?
    ): ParseResult? = BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8), 65536)
        .use { reader -> parsePlaylist(playlistKey, reader, baseUrl, options, progress) }
}
