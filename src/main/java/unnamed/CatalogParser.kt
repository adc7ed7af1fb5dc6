/*
 * Turns JSON array responses into catalog records with a streaming JsonReader. parseStreams builds
 * ChannelInfo entries from content objects and pushes them to a BatchSink in batches of growing
 * size, then returns a count and a rolling fingerprint of the entries it kept. parseCategories
 * collects CategoryInfo entries into one list. Both use readStringOrEmpty to read any scalar field
 * as text, so the server's string and numeric values are treated alike. Both also skip array
 * elements that are not objects and ignore unknown keys.
 */
package unnamed

import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

/**
 * Streaming catalog parser.
 *
 * Reads the server's JSON arrays with android.util.JsonReader, one object at a
 * time. Content entries are handed to the caller's sink in batches instead of
 * building the whole response in memory.
 */
object CatalogParser {
    /**
     * Finds the first four-digit run starting with 19 or 20, which is used to pull a release year
     * out of free text.
     */
    @JvmField
    val YEAR_PATTERN: Pattern = Pattern.compile("(19\\d{2}|20\\d{2})")

    /**
     * Reads the next value as a string. Strings and numbers are returned as read,
     * booleans as "true"/"false"; nulls and any other token give an empty string.
     */
    @JvmStatic
    fun JsonReader.readStringOrEmpty(): String {
        return when (peek()) {
            JsonToken.NULL -> {
                // The null still has to be consumed here, or the reader would stay positioned on
                // it.
                nextNull()
                ""
            }
            JsonToken.STRING, JsonToken.NUMBER -> nextString()
            JsonToken.BOOLEAN -> nextBoolean().toString()
            else -> {
                // skipValue consumes a whole array or object, which leaves the reader on the next
                // name.
                skipValue()
                ""
            }
        }
    }

    /**
     * Reads the whole array before returning, and entries without any id are dropped without being
     * counted. Two responses with the same ids, names and times in the same order give the same
     * fingerprint string.
     */
    suspend fun parseStreams(
        playlistId: String,
        streamType: String,
        input: InputStream,
        sink: BatchSink
    ): ParseSummary {
        var total = 0
        // Fixed seed for the rolling hash; when no entries are kept, the fingerprint is this value
        // unchanged.
        var fingerprint = 1125899906842597L
        var first = true
        var batch = ArrayList<ChannelInfo>(500)
        JsonReader(InputStreamReader(BufferedInputStream(input, 65536), StandardCharsets.UTF_8)).use { json ->
            json.isLenient = true
            // Anything other than a top-level array, such as an error object, ends the parse with
            // an IOException before the sink is ever called.
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                throw IOException("استجابة المحتوى ليست قائمة صالحة")
            }
            json.beginArray()
            while (json.hasNext()) {
                // Non-object elements are skipped whole, so the reader stays aligned on the next
                // element.
                if (json.peek() != JsonToken.BEGIN_OBJECT) {
                    json.skipValue()
                    continue
                }
                // This is the 1-based position among entries kept so far; for example, after 3
                // kept entries, an object without a usable num gets order 4.
                val fallbackOrder = total + 1
                var itemId = ""
                var name = ""
                var cover = ""
                var categoryId = ""
                var extension = ""
                var epgId = ""
                var order = fallbackOrder
                var rating = 0.0
                var year = ""
                var plot = ""
                var lastModified = 0L
                var added = 0L
                var releaseDate = ""

                json.beginObject()
                while (json.hasNext()) {
                    when (json.nextName()) {
                        "stream_id" -> {
                            // stream_id only fills the id while it is still empty, whereas
                            // series_id always overwrites it, so a non-empty series_id wins in
                            // either key order.
                            val value = json.readStringOrEmpty()
                            if (itemId.isEmpty()) itemId = value
                        }

                        "series_id" -> itemId = json.readStringOrEmpty()
                        "name" -> name = json.readStringOrEmpty()
                        "stream_icon" -> {
                            // Same precedence as the id: stream_icon is only a fallback, and a
                            // cover key overrides it.
                            val value = json.readStringOrEmpty()
                            if (cover.isEmpty()) cover = value
                        }

                        "cover" -> cover = json.readStringOrEmpty()
                        "category_id" -> categoryId = json.readStringOrEmpty()
                        "container_extension" -> {
                            extension = json.readStringOrEmpty()
                        }

                        "epg_channel_id" -> epgId = json.readStringOrEmpty()
                        "num" -> order = json.readStringOrEmpty().trim().toIntOrNull() ?: fallbackOrder
                        "rating" -> rating = json.readStringOrEmpty().trim().toDoubleOrNull() ?: 0.0
                        "year" -> year = json.readStringOrEmpty()
                        "plot" -> plot = json.readStringOrEmpty()
                        "last_modified" -> {
                            // Numeric fields may arrive as strings or numbers; blank or unparsable
                            // text becomes 0.
                            lastModified = json.readStringOrEmpty().trim().toLongOrNull() ?: 0L
                        }

                        "added" -> added = json.readStringOrEmpty().trim().toLongOrNull() ?: 0L
                        "releaseDate" -> releaseDate = json.readStringOrEmpty()
                        else -> json.skipValue()
                    }
                }
                json.endObject()

                // Objects with no id are dropped before total and the fingerprint change, so they
                // leave no gap in order or position.
                if (itemId.isEmpty()) continue

                total += 1

                // A missing container extension defaults to mp4.
                val normalizedExtension = extension.ifEmpty { "mp4" }
                // Series prefer last_modified when it is positive, and everything else uses added;
                // for example, a series with last_modified 0 and added 1500 gets 1500.
                val sourceModifiedAt = if (streamType == "series" && lastModified > 0L) {
                    lastModified
                } else {
                    added
                }
                // This is a polynomial hash with multiplier 31, so Long overflow wraps silently
                // and the result depends on entry order.
                fingerprint = fingerprint * 31L + itemId.hashCode()
                fingerprint = fingerprint * 31L + name.hashCode()
                fingerprint = fingerprint * 31L + sourceModifiedAt
                var resolvedYear = ""
                // The year source falls back from releaseDate to year to name; for example, with
                // releaseDate and year both empty and name "Film (2019)", the result is "2019".
                val effectiveReleaseDate = releaseDate.ifEmpty { year.takeIf { it.isNotEmpty() } ?: name }
                // Strings shorter than four characters cannot hold a match, so the regex is
                // skipped and the year stays empty.
                if (effectiveReleaseDate.length >= 4) {
                    YEAR_PATTERN.matcher(effectiveReleaseDate).let { matcher ->
                        if (matcher.find()) {
                            matcher.group(1)?.let { resolvedYear = it }
                        }
                    }
                }
                // The last argument is total, which is the entry's 1-based position among kept
                // entries.
                batch += ChannelInfo(
                    playlistId,
                    streamType,
                    itemId,
                    name,
                    StringUtils.normalize(name),
                    cover,
                    categoryId,
                    "",
                    "",
                    normalizedExtension,
                    epgId,
                    order,
                    rating,
                    resolvedYear,
                    plot,
                    sourceModifiedAt,
                    total
                )
                // The first batch is kept small so the caller can show results early.
                if (batch.size >= if (first) 40 else 500) {
                    first = false
                    // A copy is handed over because batch is cleared and reused right after; for
                    // example, 1000 kept entries go out as 40, then 500, then 460 at the end.
                    sink(ArrayList(batch))
                    batch.clear()
                }
            }
            json.endArray()
        }
        // The remainder is flushed after the reader is closed, and a response with no kept entries
        // never calls the sink.
        if (batch.isNotEmpty()) sink(ArrayList(batch))
        batch.clear()
        // The fingerprint text is the count, an underscore, and the hash in base 16, which carries
        // a minus sign when the hash is negative.
        return ParseSummary(total = total, fingerprint = "${total}_${fingerprint.toString(16)}")
    }

    /**
     * Collects every object in the array into a list in response order, with order set to its
     * 0-based position among objects.
     */
    @JvmStatic
    fun parseCategories(
        playlistId: String,
        streamType: String,
        input: InputStream
    ): ArrayList<CategoryInfo> {
        val categories = ArrayList<CategoryInfo>(128)
        JsonReader(InputStreamReader(BufferedInputStream(input, 32768), StandardCharsets.UTF_8)).use { json ->
            json.isLenient = true
            if (json.peek() != JsonToken.BEGIN_ARRAY) {
                throw IOException("استجابة التصنيفات ليست قائمة صالحة")
            }
            json.beginArray()
            var order = 0
            while (json.hasNext()) {
                if (json.peek() != JsonToken.BEGIN_OBJECT) {
                    json.skipValue()
                    continue
                }
                var id = ""
                // Placeholder name, used when category_name is missing or reads empty.
                var name = "بدون تصنيف"
                json.beginObject()
                while (json.hasNext()) {
                    when (json.nextName()) {
                        "category_id" -> id = json.readStringOrEmpty()
                        "category_name" -> {
                            val value = json.readStringOrEmpty()
                            if (value.isNotEmpty()) name = value
                        }
                        else -> json.skipValue()
                    }
                }
                json.endObject()
                // A missing id falls back to the position; for example, the third object without
                // category_id gets id "2". Duplicate ids are kept as they are.
                if (id.isEmpty()) id = order.toString()
                categories += CategoryInfo(playlistId, streamType, id, name, order)
                order += 1
            }
            json.endArray()
        }
        return categories
    }
}
