/*
 * Checks TLS helper classes against the JDK, Bouncy Castle and Conscrypt providers, without
 * Robolectric. It covers a ConnectionSpec compared with OkHttp's, an ALPN adapter for each
 * provider, and a certificate chain builder. The chain builder uses a trust root index that calls
 * a trust-manager method found by reflection. Class setup removes the Conscrypt provider, and
 * teardown reinserts it first. Sockets are created unconnected, and certificates are minimal v1 EC
 * certificates generated per test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import okhttp3.Protocol;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.BCSSLSocket;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.conscrypt.Conscrypt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TlsCopiesTest {
    /**
     * HTTP/1.0 has no ALPN name, so the adapters are expected to send only "http/1.1" and "h2".
     */
    private static final List<Protocol> PROTOCOLS = Arrays.asList(Protocol.HTTP_1_0, Protocol.HTTP_1_1, Protocol.HTTP_2);
    private static final String[] ALPN = {"http/1.1", "h2"};

    /**
     * Kept so restoreProviders can put it back; null if it was not registered.
     */
    private static Provider robolectricConscrypt;

    /** Robolectric tests earlier in this JVM leave Conscrypt as the first provider, which breaks JDK sockets. */
    @BeforeClass
    public static void jdkProvidersOnly() {
        robolectricConscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
    }

    @AfterClass
    public static void restoreProviders() {
        // Reinserted only if it was there, at position 1, the highest priority.
        if (robolectricConscrypt != null) {
            Security.insertProviderAt(robolectricConscrypt, 1);
        }
    }

    private static SSLSocket socket(SSLContext context) throws Exception {
        // Null arguments select the default key managers, trust managers and random source.
        context.init(null, null, null);
        // An unconnected socket is enough to read and set protocols and ALPN parameters.
        return (SSLSocket) context.getSocketFactory().createSocket();
    }

    @Test
    public void connectionSpecMatchesOkHttpAndChecksSocketProtocols() throws Exception {
        // toString and hashCode must both equal OkHttp's MODERN_TLS.
        assertEquals(okhttp3.ConnectionSpec.MODERN_TLS.toString(), ConnectionSpec.MODERN_TLS.toString());
        assertEquals(okhttp3.ConnectionSpec.MODERN_TLS.hashCode(), ConnectionSpec.MODERN_TLS.hashCode());
        assertEquals(17, ConnectionSpec.CLEARTEXT.hashCode());
        assertEquals("ConnectionSpec()", ConnectionSpec.CLEARTEXT.toString());
        // A spec built with false as its first argument equals CLEARTEXT despite its other
        // arguments.
        assertEquals(ConnectionSpec.CLEARTEXT, new ConnectionSpec(false, true, new String[] {"x"}, null));
        SSLSocket socket = socket(SSLContext.getInstance("TLS", "SunJSSE"));
        // A default SunJSSE socket is compatible, but once only TLSv1.1 is enabled it no longer
        // is.
        assertTrue(ConnectionSpec.MODERN_TLS.isCompatible(socket));
        socket.setEnabledProtocols(new String[] {"TLSv1.1"});
        assertFalse(ConnectionSpec.MODERN_TLS.isCompatible(socket));
    }

    @Test
    public void bouncyCastleSocketGetsApplicationProtocols() throws Exception {
        // Bouncy Castle's JSSE provider, backed by its own crypto provider, so BCSSLSocket
        // parameters can be read.
        SSLSocket socket = socket(SSLContext.getInstance("TLS", new BouncyCastleJsseProvider(new BouncyCastleProvider())));
        AlpnSocketAdapter adapter = new AlpnSocketAdapter();
        assertTrue(adapter.isSupported() && adapter.matchesSocket(socket));
        adapter.configureTlsExtensions(socket, null, PROTOCOLS);
        assertArrayEquals(ALPN, ((BCSSLSocket) socket).getParameters().getApplicationProtocols());
    }

    @Test
    public void conscryptSocketGetsApplicationProtocolsOthersAreLeftAlone() throws Exception {
        ConscryptPlatform adapter = new ConscryptPlatform();
        assertTrue(adapter.isSupported());
        SSLSocket socket = socket(SSLContext.getInstance("TLS", Conscrypt.newProvider()));
        adapter.configureTlsExtensions(socket, null, PROTOCOLS);
        assertArrayEquals(ALPN, Conscrypt.getApplicationProtocols(socket));
        SSLSocket jdk = socket(SSLContext.getInstance("TLS", "SunJSSE"));
        // A JDK socket is not claimed by the Conscrypt adapter, and asking it for the selected
        // protocol gives null.
        assertFalse(adapter.matchesSocket(jdk));
        assertNull(adapter.getSelectedProtocol(jdk));
    }

    @Test
    public void jdk9PlatformSetsApplicationProtocols() throws Exception {
        assertTrue(Jdk9Platform.supported);
        SSLSocket socket = socket(SSLContext.getInstance("TLS", "SunJSSE"));
        new Jdk9Platform().configureTlsExtensions(socket, null, PROTOCOLS);
        assertArrayEquals(ALPN, socket.getSSLParameters().getApplicationProtocols());
        // No handshake has taken place, so no protocol has been selected yet.
        assertNull(new Jdk9Platform().getSelectedProtocol(socket));
    }

    @Test
    public void chainBuilderOrdersChainToTrustedRootFoundThroughTrustManager() throws Exception {
        // Three EC key pairs: root signs itself and the intermediate, and the intermediate signs
        // the leaf.
        KeyPair rootKeys = keys(), interKeys = keys(), leafKeys = keys();
        X509Certificate root = cert("CN=Root", rootKeys, "CN=Root", rootKeys.getPrivate());
        X509Certificate inter = cert("CN=Inter", interKeys, "CN=Root", rootKeys.getPrivate());
        X509Certificate leaf = cert("CN=leaf", leafKeys, "CN=Inter", interKeys.getPrivate());
        FakeTrustManager trustManager = new FakeTrustManager(root);
        CustomTrustRootIndex index = new CustomTrustRootIndex(trustManager,
                FakeTrustManager.class.getMethod("findTrustAnchorByIssuerAndSignature", X509Certificate.class));
        assertEquals(root, index.findByIssuerAndSignature(inter));
        // The leaf does not verify under the root key. verify throws, and the index reports no
        // anchor.
        assertNull(index.findByIssuerAndSignature(leaf));
        CertificateChainBuilder builder = new CertificateChainBuilder(index);
        // The builder appends the trusted root after leaf and intermediate.
        assertEquals(Arrays.asList(leaf, inter, root), builder.clean(Arrays.asList(leaf, inter), "host"));
        SSLPeerUnverifiedException e = assertThrows(SSLPeerUnverifiedException.class,
                () -> builder.clean(Arrays.asList(leaf), "host"));
        assertTrue(e.getMessage().startsWith("Failed to find a trusted cert that signed"));
    }

    /**
     * The class and method are public so getMethod finds the method and reflection can invoke it.
     */
    public static final class FakeTrustManager implements X509TrustManager {
        private final X509Certificate root;

        FakeTrustManager(X509Certificate root) {
            this.root = root;
        }

        /**
         * verify throws when cert was not signed by the root key; otherwise the root is returned
         * as an anchor.
         */
        public TrustAnchor findTrustAnchorByIssuerAndSignature(X509Certificate cert) throws Exception {
            cert.verify(root.getPublicKey());
            return new TrustAnchor(root, null);
        }

        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    private static KeyPair keys() throws Exception {
        // 256-bit EC keys to match SHA256withECDSA.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /**
     * Builds a v1 to-be-signed certificate with serial 1 and a wide validity window. It signs that
     * structure's DER encoding with signer, then parses the result as X.509.
     */
    private static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey signer) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V1TBSCertificateGenerator generator = new V1TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        generator.setIssuer(new X500Name(issuer));
        generator.setSubject(new X500Name(subject));
        generator.setStartDate(new Time(new Date(0L)));
        generator.setEndDate(new Time(new Date(4_000_000_000_000L)));
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer);
        signature.update(tbs.getEncoded());
        // The X.509 outer SEQUENCE holds the to-be-signed part, the algorithm identifier and the
        // signature as a bit string.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, algorithm, new DERBitString(signature.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
