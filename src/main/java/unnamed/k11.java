/* Stand-in: looks up an okhttp3.TlsVersion by its Java name. */
package unnamed;

import okhttp3.TlsVersion;

final class k11 {
    public static TlsVersion d(final String javaName) {
        return TlsVersion.forJavaName(javaName);
    }
}
