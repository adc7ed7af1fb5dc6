/* Stand-in: the cipher suites ConnectionSpec names, each backed by okhttp3.CipherSuite. */
package unnamed;

import java.util.Comparator;

import okhttp3.CipherSuite;

final class wg {
    public static final Companion b = new Companion();
    /* OkHttp's ORDER_BY_NAME: compares names past their 4-character "TLS_" or "SSL_" prefix. */
    public static final Comparator<String> c = (x, y) -> {
        for (int i = 4, n = Math.min(x.length(), y.length()); i < n; ++i) {
            if (x.charAt(i) != y.charAt(i)) {
                return x.charAt(i) < y.charAt(i) ? -1 : 1;
            }
        }
        return Integer.compare(x.length(), y.length());
    };
    public static final wg e = new wg(CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA);
    public static final wg f = new wg(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA);
    public static final wg g = new wg(CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA);
    public static final wg h = new wg(CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256);
    public static final wg i = new wg(CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384);
    public static final wg j = new wg(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA);
    public static final wg k = new wg(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA);
    public static final wg l = new wg(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256);
    public static final wg m = new wg(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384);
    public static final wg n = new wg(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256);
    public static final wg o = new wg(CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384);
    public static final wg p = new wg(CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256);
    public static final wg q = new wg(CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256);
    public static final wg r = new wg(CipherSuite.TLS_AES_128_GCM_SHA256);
    public static final wg s = new wg(CipherSuite.TLS_AES_256_GCM_SHA384);
    public static final wg t = new wg(CipherSuite.TLS_CHACHA20_POLY1305_SHA256);

    final String javaName;

    private wg(final CipherSuite suite) {
        this.javaName = suite.javaName();
    }

    static final class Companion {
        public CipherSuite x(final String javaName) {
            return CipherSuite.forJavaName(javaName);
        }
    }
}
