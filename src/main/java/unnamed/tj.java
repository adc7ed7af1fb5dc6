/* Stand-in: the builder ConnectionSpec's static block uses (OkHttp's ConnectionSpec.Builder, TLS on). */
package unnamed;

import okhttp3.TlsVersion;

final class tj {
    public boolean b;
    private String[] cipherSuites;
    private String[] tlsVersions;

    public void b(final wg... suites) {
        final String[] names = new String[suites.length];
        for (int i = 0; i < suites.length; ++i) {
            names[i] = suites[i].javaName;
        }
        this.cipherSuites = names;
    }

    public void d(final TlsVersion... versions) {
        final String[] names = new String[versions.length];
        for (int i = 0; i < versions.length; ++i) {
            names[i] = versions[i].javaName();
        }
        this.tlsVersions = names;
    }

    public ConnectionSpec a() {
        return new ConnectionSpec(true, this.b, this.cipherSuites, this.tlsVersions);
    }
}
