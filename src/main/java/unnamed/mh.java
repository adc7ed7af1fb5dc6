/* Stand-in: Kotlin's toList for ConnectionSpec's lists. */
package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

final class mh {
    public static <T> List<T> c0(final Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }
}
