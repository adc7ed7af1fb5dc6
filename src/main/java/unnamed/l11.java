/* Stand-in: the TLS versions ConnectionSpec names, as okhttp3.TlsVersion. */
package unnamed;

import okhttp3.TlsVersion;

final class l11 {
    public static final TlsVersion TLS_1_3 = TlsVersion.TLS_1_3;
    public static final TlsVersion TLS_1_2 = TlsVersion.TLS_1_2;
    public static final TlsVersion TLS_1_1 = TlsVersion.TLS_1_1;
    public static final TlsVersion TLS_1_0 = TlsVersion.TLS_1_0;
}
