/*
 * Reorders a presented certificate chain into a path from the leaf up to a trusted certificate.
 * Each step first asks trustRootIndex for a trusted signer of the newest certificate in the
 * result. If there is none, it searches the remaining presented certificates for one whose key
 * verifies it. The walk ends at a self-signed trusted certificate, or at a dead end once some
 * trusted certificate was found. Otherwise it throws SSLPeerUnverifiedException.
 */
package unnamed

import java.security.GeneralSecurityException
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.ArrayDeque
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.internal.tls.CertificateChainCleaner
import okhttp3.internal.tls.TrustRootIndex

class CertificateChainBuilder(
  /** Lookup of trusted certificates that signed a given certificate.  */
  private val trustRootIndex: TrustRootIndex
) : CertificateChainCleaner() {
  override fun clean(
    chain: List<Certificate>,
    hostname: String
  ): List<Certificate> {
    val queue = ArrayDeque(chain)
    val result = ArrayList<Certificate>()
    // The first presented certificate is always kept as the leaf, and an empty chain makes
    // removeFirst throw NoSuchElementException.
    result.add(queue.removeFirst())
    var foundTrustedCertificate = false

    // At most 9 signers are followed.
    followIssuerChain@ for (c in 0 until 9) {
      val toVerify = result[result.size - 1] as X509Certificate

      // If this cert has been signed by a trusted cert, use that. Add the trusted certificate to
      // the end of the chain unless it's already present. (That would happen if the first certificate
      // in the chain is itself self-signed and it's signed by a copy of itself which is trusted.)
      val trustedCert = trustRootIndex.findByIssuerAndSignature(toVerify)
      if (trustedCert != null) {
        // If the leaf itself is trusted, result holds only that certificate, so it is not appended
        // a second time.
        if (result.size > 1 || toVerify != trustedCert) {
          result.add(trustedCert)
        }

        if (verifySignature(trustedCert, trustedCert)) {
          return result // The self-signed cert signs itself. The chain is complete!
        }
        foundTrustedCertificate = true
        // Keep going: maybe this trusted certificate is also signed by another trusted certificate.
        continue@followIssuerChain
      }

      // Search for a certificate in the chain that signs the current certificate.
      val i = queue.iterator()
      while (i.hasNext()) {
        val signingCert = i.next() as X509Certificate
        if (verifySignature(toVerify, signingCert)) {
          // Removing the matched signer means it cannot be picked again on a later step.
          i.remove()
          result.add(signingCert)
          continue@followIssuerChain
        }
      }

      // Reaching here means neither the index nor the presented certificates hold a signer for
      // toVerify.
      if (!foundTrustedCertificate) {
        throw SSLPeerUnverifiedException("Failed to find a trusted cert that signed $toVerify")
      }

      return result
    }

    // We've reached the max length.
    throw SSLPeerUnverifiedException("Certificate chain too long: $result")
  }

  /**
   * Verify that [toVerify] is signed by [signingCert].
   */
  private fun verifySignature(
    toVerify: X509Certificate,
    signingCert: X509Certificate
  ): Boolean {
    // Comparing names first skips the signature check for certificates that cannot be the issuer,
    // and any verification error counts as not signed.
    if (toVerify.issuerDN != signingCert.subjectDN) return false
    return try {
      toVerify.verify(signingCert.publicKey)
      true
    } catch (e: GeneralSecurityException) {
      false
    }
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    // Equality depends only on trustRootIndex, which keeps it consistent with hashCode.
    return other is CertificateChainBuilder &&
            other.trustRootIndex == trustRootIndex
  }

  override fun hashCode(): Int {
    return trustRootIndex.hashCode()
  }
}
