/*
 * Splits an iterator's items into lists of up to 500 and hands each list to a sink in order,
 * sending any remainder last.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class ChunkingFlow<T>(
    private val source: Iterator<T>
) {
    // Emits the source items in lists of 500; the last list may be shorter
    suspend fun chunk(collector: FlowCollector<List<T>>) {
        var skip = 0
        var batch = ArrayList<T>(500)
        while (source.hasNext()) {
            val item = source.next()
            if (skip > 0) {
                skip--
                continue
            }
            batch.add(item)
            if (batch.size == 500) {
                collector.emit(batch)
                // A fresh list is needed because the emitted one is handed to the collector.
                batch = ArrayList<T>(500)
                skip = 0
            }
        }
        if (batch.isNotEmpty()) {
            collector.emit(batch)
        }
    }
}
