/*
 * Describes which TLS setup a socket may use: whether TLS is on, which cipher suite and protocol
 * names are allowed (null meaning no restriction), and whether TLS extensions are supported. The
 * static block assembles the shared MODERN_TLS spec and a CLEARTEXT spec with TLS off. equals and
 * hashCode treat every TLS-off spec as one value. isCompatible checks a live SSLSocket against the
 * lists, and toString renders them through getCipherSuites and getTlsVersions.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

import kotlin.collections.CollectionsKt;
import okhttp3.CipherSuite;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

public final class ConnectionSpec {
    public static final ConnectionSpec CLEARTEXT;
    public static final ConnectionSpec MODERN_TLS;
    public final String[] cipherSuites;
    public final boolean supportsTlsExtensions;
    public final boolean tlsEnabled;
    public final String[] tlsVersions;
    /* OkHttp's CipherSuite.ORDER_BY_NAME: compares names past their 4-character "TLS_" or "SSL_" prefix. */
    private static final Comparator<String> ORDER_BY_NAME = (x, y) -> {
        for (int i = 4, n = Math.min(x.length(), y.length()); i < n; ++i) {
            if (x.charAt(i) != y.charAt(i)) {
                return x.charAt(i) < y.charAt(i) ? -1 : 1;
            }
        }
        return Integer.compare(x.length(), y.length());
    };

    static {
        // Each of the three builders gets cipher suites, TLS versions and supportsTlsExtensions =
        // true, then build(); only the second result is stored, as MODERN_TLS.
        final ConnectionSpecBuilder restrictedTls = new ConnectionSpecBuilder();
        final CipherSuite[] restrictedCipherSuites = new CipherSuite[9];
        restrictedCipherSuites[0] = CipherSuite.TLS_AES_128_GCM_SHA256;
        restrictedCipherSuites[1] = CipherSuite.TLS_AES_256_GCM_SHA384;
        restrictedCipherSuites[2] = CipherSuite.TLS_CHACHA20_POLY1305_SHA256;
        restrictedCipherSuites[3] = CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256;
        restrictedCipherSuites[4] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256;
        restrictedCipherSuites[5] = CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384;
        restrictedCipherSuites[6] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384;
        restrictedCipherSuites[7] = CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256;
        restrictedCipherSuites[8] = CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256;
        restrictedTls.cipherSuites(restrictedCipherSuites);
        restrictedTls.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2);
        restrictedTls.supportsTlsExtensions = true;
        restrictedTls.build();
        final ConnectionSpecBuilder modernTls = new ConnectionSpecBuilder();
        // The first nine entries repeat restrictedCipherSuites in the same order, and seven more
        // cipher suites follow.
        final CipherSuite[] approvedCipherSuites = new CipherSuite[16];
        approvedCipherSuites[0] = CipherSuite.TLS_AES_128_GCM_SHA256;
        approvedCipherSuites[1] = CipherSuite.TLS_AES_256_GCM_SHA384;
        approvedCipherSuites[2] = CipherSuite.TLS_CHACHA20_POLY1305_SHA256;
        approvedCipherSuites[3] = CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256;
        approvedCipherSuites[4] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256;
        approvedCipherSuites[5] = CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384;
        approvedCipherSuites[6] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384;
        approvedCipherSuites[7] = CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256;
        approvedCipherSuites[8] = CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256;
        approvedCipherSuites[9] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA;
        approvedCipherSuites[10] = CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA;
        approvedCipherSuites[11] = CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256;
        approvedCipherSuites[12] = CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384;
        approvedCipherSuites[13] = CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA;
        approvedCipherSuites[14] = CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA;
        approvedCipherSuites[15] = CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA;
        modernTls.cipherSuites(approvedCipherSuites);
        modernTls.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2);
        modernTls.supportsTlsExtensions = true;
        MODERN_TLS = modernTls.build();
        final ConnectionSpecBuilder compatibleTls = new ConnectionSpecBuilder();
        compatibleTls.cipherSuites(approvedCipherSuites);
        // Same sixteen cipher suites as MODERN_TLS, but the version set also includes TLS_1_1 and
        // TLS_1_0.
        compatibleTls.tlsVersions(TlsVersion.TLS_1_3, TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0);
        compatibleTls.supportsTlsExtensions = true;
        compatibleTls.build();
        // Both arrays are null and both flags false; equals and hashCode ignore the arrays
        // whenever tlsEnabled is false.
        CLEARTEXT = new ConnectionSpec(false, false, null, null);
    }

    /**
     * The arrays are stored by reference, not copied, so later changes made by the caller show
     * through this spec.
     */
    public ConnectionSpec(final boolean tlsEnabled, final boolean supportsTlsExtensions, final String[] cipherSuites, final String[] tlsVersions) {
        this.tlsEnabled = tlsEnabled;
        this.supportsTlsExtensions = supportsTlsExtensions;
        this.cipherSuites = cipherSuites;
        this.tlsVersions = tlsVersions;
    }

    @Override
    public final boolean equals(final Object o) {
        // The type test also covers null, since instanceof is false for null.
        if (!(o instanceof ConnectionSpec)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        final ConnectionSpec connectionSpec = (ConnectionSpec)o;
        if (this.tlsEnabled != connectionSpec.tlsEnabled) {
            return false;
        }
        // Two TLS-off specs are equal whatever their arrays or extension flag hold.
        if (!this.tlsEnabled) {
            return true;
        }
        if (!Arrays.equals(this.cipherSuites, connectionSpec.cipherSuites) || !Arrays.equals(this.tlsVersions, connectionSpec.tlsVersions) || this.supportsTlsExtensions != connectionSpec.supportsTlsExtensions) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Matches equals: every TLS-off spec hashes to the same constant.
        if (!this.tlsEnabled) {
            return 17;
        }
        final String[] cipherSuites = this.cipherSuites;
        int hashCode;
        if (cipherSuites == null) {
            hashCode = 0;
        }
        else {
            hashCode = Arrays.hashCode(cipherSuites);
        }
        int tlsVersionsHash;
        if (this.tlsVersions == null) {
            tlsVersionsHash = 0;
        }
        else {
            tlsVersionsHash = Arrays.hashCode(this.tlsVersions);
        }
        // 527 is 17 * 31, seeding the usual 31-multiplier chain. With both arrays null and
        // extensions supported: 527 * 31 = 16337, then 16337 * 31 + 0 = 506447.
        return ((hashCode + 527) * 31 + tlsVersionsHash) * 31 + (this.supportsTlsExtensions ? 0 : 1);
    }

    public final boolean isCompatible(final SSLSocket sslSocket) {
        // A TLS-off spec is never compatible with an SSL socket.
        if (!this.tlsEnabled) {
            return false;
        }
        final String[] tlsVersions = this.tlsVersions;
        // A null version list skips this check; likewise a null cipher list below makes the result
        // true.
        if (tlsVersions != null && !Util.hasIntersection(tlsVersions, sslSocket.getEnabledProtocols(), Comparator.naturalOrder())) {
            return false;
        }
        final String[] cipherSuites = this.cipherSuites;
        return cipherSuites == null || Util.hasIntersection(cipherSuites, sslSocket.getEnabledCipherSuites(), ORDER_BY_NAME);
    }

    public final List getCipherSuites() {
        final String[] cipherSuites = this.cipherSuites;
        if (cipherSuites == null) {
            // Null means no restriction, and toString shows it as [all enabled].
            return null;
        }
        final ArrayList list = new ArrayList(cipherSuites.length);
        for (int length = cipherSuites.length, i = 0; i < length; ++i) {
            list.add(CipherSuite.forJavaName(cipherSuites[i]));
        }
        return CollectionsKt.toList(list);
    }

    public final List getTlsVersions() {
        final String[] tlsVersions = this.tlsVersions;
        if (tlsVersions == null) {
            return null;
        }
        final ArrayList list = new ArrayList(tlsVersions.length);
        for (int length = tlsVersions.length, i = 0; i < length; ++i) {
            list.add(TlsVersion.forJavaName(tlsVersions[i]));
        }
        return CollectionsKt.toList(list);
    }

    @Override
    public final String toString() {
        if (!this.tlsEnabled) {
            return "ConnectionSpec()";
        }
        return "ConnectionSpec(cipherSuites=" + Objects.toString(this.getCipherSuites(), "[all enabled]")
                + ", tlsVersions=" + Objects.toString(this.getTlsVersions(), "[all enabled]")
                + ", supportsTlsExtensions=" + this.supportsTlsExtensions + ")";
    }
}
