/* Stand-in: OkHttp's Util members the app calls (hasIntersection, checkDuration). */
package unnamed;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public final class i51 {
    public static int b(final long duration, final TimeUnit unit) {
        return Util.checkDuration("timeout", duration, unit);
    }

    public static boolean i(final String[] a, final String[] b, final Comparator<? super String> comparator) {
        return Util.hasIntersection(a, b, comparator);
    }
}
