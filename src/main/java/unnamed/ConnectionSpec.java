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
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLSocket;

public final class ConnectionSpec {
    public static final ConnectionSpec CLEARTEXT;
    public static final ConnectionSpec MODERN_TLS;
    public final String[] cipherSuites;
    public final boolean supportsTlsExtensions;
    public final boolean tlsEnabled;
    public final String[] tlsVersions;

    static {
        // Each of the three tj instances gets a wg array, a set of l11 versions, b = true and then
        // a(); only the second result is stored, as MODERN_TLS.
        final tj tls = new tj();
        final wg[] array = new wg[9];
        array[0] = wg.r;
        array[1] = wg.s;
        array[2] = wg.t;
        array[3] = wg.l;
        array[4] = wg.n;
        array[5] = wg.m;
        array[6] = wg.o;
        array[7] = wg.q;
        array[8] = wg.p;
        tls.b(array);
        tls.d(l11.TLS_1_3, l11.TLS_1_2);
        tls.b = true;
        tls.a();
        final tj tls2 = new tj();
        // The first nine entries repeat the earlier array in the same order, and seven more wg
        // values follow.
        final wg[] array2 = new wg[16];
        array2[0] = wg.r;
        array2[1] = wg.s;
        array2[2] = wg.t;
        array2[3] = wg.l;
        array2[4] = wg.n;
        array2[5] = wg.m;
        array2[6] = wg.o;
        array2[7] = wg.q;
        array2[8] = wg.p;
        array2[9] = wg.j;
        array2[10] = wg.k;
        array2[11] = wg.h;
        array2[12] = wg.i;
        array2[13] = wg.f;
        array2[14] = wg.g;
        array2[15] = wg.e;
        tls2.b(array2);
        tls2.d(l11.TLS_1_3, l11.TLS_1_2);
        tls2.b = true;
        MODERN_TLS = tls2.a();
        final tj tls3 = new tj();
        tls3.b(array2);
        // Same sixteen wg values as MODERN_TLS, but the version set also includes TLS_1_1 and
        // TLS_1_0.
        tls3.d(l11.TLS_1_3, l11.TLS_1_2, l11.TLS_1_1, l11.TLS_1_0);
        tls3.b = true;
        tls3.a();
        // Both arrays are null and both flags false; equals and hashCode ignore the arrays
        // whenever tlsEnabled is false.
        CLEARTEXT = new ConnectionSpec(false, false, null, null);
    }

    /**
     * The arrays are stored by reference, not copied, so later changes made by the caller show
     * through this spec.
     */
    public ConnectionSpec(final boolean tlsEnabled, final boolean supportsTlsExtensions, final String[] cipherSuites, final String[] uncheckedTlsVersions) {
        this.tlsEnabled = tlsEnabled;
        this.supportsTlsExtensions = supportsTlsExtensions;
        this.cipherSuites = cipherSuites;
        this.tlsVersions = uncheckedTlsVersions;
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
        final boolean tlsEnabled = connectionSpec.tlsEnabled;
        final boolean tlsEnabled2 = this.tlsEnabled;
        if (tlsEnabled2 != tlsEnabled) {
            return false;
        }
        // Two TLS-off specs are equal whatever their arrays or extension flag hold.
        if (!tlsEnabled2) {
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
        int n;
        if (this.tlsVersions == null) {
            n = 0;
        }
        else {
            n = Arrays.hashCode(this.tlsVersions);
        }
        // 527 is 17 * 31, seeding the usual 31-multiplier chain. With both arrays null and
        // extensions supported: 527 * 31 = 16337, then 16337 * 31 + 0 = 506447.
        return ((hashCode + 527) * 31 + n) * 31 + (this.supportsTlsExtensions ? 0 : 1);
    }

    public final boolean isCompatible(final SSLSocket sslSocket) {
        // A TLS-off spec is never compatible with an SSL socket.
        if (!this.tlsEnabled) {
            return false;
        }
        final String[] tlsVersions = this.tlsVersions;
        // A null version list skips this check; likewise a null cipher list below makes the result
        // true.
        if (tlsVersions != null && !i51.i(tlsVersions, sslSocket.getEnabledProtocols(), ch0.i)) {
            return false;
        }
        final String[] cipherSuites = this.cipherSuites;
        return cipherSuites == null || i51.i(cipherSuites, sslSocket.getEnabledCipherSuites(), wg.c);
    }

    public final List getCipherSuites() {
        final String[] cipherSuites = this.cipherSuites;
        if (cipherSuites == null) {
            // Null means no restriction, and toString shows it as [all enabled].
            return null;
        }
        final ArrayList list = new ArrayList(cipherSuites.length);
        for (int length = cipherSuites.length, i = 0; i < length; ++i) {
            // Each raw name is mapped through wg.b.x before the list is handed to mh.c0.
            list.add(wg.b.x(cipherSuites[i]));
        }
        return mh.c0(list);
    }

    public final List getTlsVersions() {
        final String[] tlsVersions = this.tlsVersions;
        if (tlsVersions == null) {
            return null;
        }
        final ArrayList list = new ArrayList(tlsVersions.length);
        for (int length = tlsVersions.length, i = 0; i < length; ++i) {
            list.add(k11.d(tlsVersions[i]));
        }
        return mh.c0(list);
    }

    @Override
    public final String toString() {
        if (!this.tlsEnabled) {
            return "ConnectionSpec()";
        }
        final String s = Objects.toString(this.getCipherSuites(), "[all enabled]");
        final String s2 = Objects.toString(this.getTlsVersions(), "[all enabled]");
        final StringBuilder m = new StringBuilder("ConnectionSpec(cipherSuites=");
        m.append(s);
        m.append(", tlsVersions=");
        m.append(s2);
        m.append(", supportsTlsExtensions=");
        m.append(this.supportsTlsExtensions);
        m.append(")");
        return m.toString();
    }
}
