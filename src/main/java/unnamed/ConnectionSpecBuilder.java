/* The builder ConnectionSpec's static block uses (as OkHttp's ConnectionSpec.Builder, TLS on). */
package unnamed;

import okhttp3.CipherSuite;
import okhttp3.TlsVersion;

final class ConnectionSpecBuilder {
    public boolean supportsTlsExtensions;
    private String[] cipherSuites;
    private String[] tlsVersions;

    /**
     * Keeps each suite's Java name in the given order. A later call replaces the earlier list.
     */
    public void cipherSuites(final CipherSuite... suites) {
        final String[] names = new String[suites.length];
        for (int i = 0; i < suites.length; ++i) {
            names[i] = suites[i].javaName();
        }
        this.cipherSuites = names;
    }

    public void tlsVersions(final TlsVersion... versions) {
        final String[] names = new String[versions.length];
        for (int i = 0; i < versions.length; ++i) {
            names[i] = versions[i].javaName();
        }
        this.tlsVersions = names;
    }

    /**
     * The first argument is always true, so every spec built here has TLS on. Suites or versions
     * never set are passed as null.
     */
    public ConnectionSpec build() {
        return new ConnectionSpec(true, this.supportsTlsExtensions, this.cipherSuites, this.tlsVersions);
    }
}
