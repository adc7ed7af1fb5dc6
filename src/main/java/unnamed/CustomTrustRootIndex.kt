/*
 * Finds the trusted issuer of a certificate by calling a reflected trust manager method that
 * returns a TrustAnchor, and unwraps that anchor's certificate. Equality and hashing cover only
 * the two wrapped objects.
 */
package unnamed

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.internal.tls.TrustRootIndex

/**
 * Trust root index that looks up a certificate's trusted issuer through a reflected trust manager method.
 */
public class CustomTrustRootIndex(
    @JvmField val trustManager: X509TrustManager,
    @JvmField val findByIssuerAndSignatureMethod: Method
) : TrustRootIndex {

    /**
     * Invokes the underlying reflection method to find a trust anchor for the given certificate.
     */
    override fun findByIssuerAndSignature(certificate: X509Certificate): X509Certificate? {
        return try {
            // A null result raises NullPointerException, which neither catch below handles, so it
            // reaches the caller.
            (findByIssuerAndSignatureMethod.invoke(trustManager, certificate) as TrustAnchor).trustedCert
        } catch (e: IllegalAccessException) {
            // An access failure means the method can never be called, so it is raised as an error
            // rather than reported as no match.
            throw AssertionError("unable to get issues and signature", e)
        } catch (e: InvocationTargetException) {
            // An exception thrown inside the invoked method is read as having no trusted issuer,
            // so the caller gets null.
            null
        }
    }

    /**
     * Compares this index with another instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CustomTrustRootIndex) {
            return false
        }
        // Both fields must match, the same pair that hashCode combines.
        if (this.trustManager != other.trustManager || this.findByIssuerAndSignatureMethod != other.findByIssuerAndSignatureMethod) {
            return false
        }
        return true
    }

    /**
     * Returns the hash code based on the trust manager and method.
     */
    override fun hashCode(): Int {
        return this.trustManager.hashCode() * 31 + this.findByIssuerAndSignatureMethod.hashCode()
    }

    /**
     * Returns a string representation of this index.
     */
    override fun toString(): String {
        return "CustomTrustRootIndex(trustManager=${this.trustManager}, findByIssuerAndSignatureMethod=${this.findByIssuerAndSignatureMethod})"
    }
}
