/* Stand-in: Kotlin's natural-order comparator. */
package unnamed;

import java.util.Comparator;

final class ch0 {
    public static final Comparator<String> i = Comparator.naturalOrder();
}
