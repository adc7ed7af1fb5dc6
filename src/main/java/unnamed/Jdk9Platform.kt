/*
 * Configures ALPN on a TLS socket through the standard SSLParameters application-protocol API, and
 * reads back the protocol the handshake negotiated. The companion flag decides whether this API is
 * available, first from the Java specification version property and otherwise by looking up the
 * getApplicationProtocol method on SSLSocket.
 */
package unnamed

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.Platform

/**
 * Platform using JDK 9+ APIs.
 */
class Jdk9Platform : Platform() {
    override fun configureTlsExtensions(
        sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>
    ) {
        // The protocol list only reaches the socket once these modified parameters are set back on
        // it further down.
        val sslParameters = sslSocket.sslParameters
        // Enable ALPN.
        sslParameters.applicationProtocols = protocols
          .filter { it !== Protocol.HTTP_1_0 }
          .map { it.toString() }
          .toTypedArray()
        sslSocket.sslParameters = sslParameters
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        return try {
            val protocol = socket.applicationProtocol
            // An empty string means no protocol was negotiated, so it is mapped to null just like
            // the null case.
            return if (protocol == null || protocol == "") null else protocol
        } catch (e: UnsupportedOperationException) {
            null
        }
    }

    companion object {
        @JvmField
        val supported: Boolean = run {
            // Attempt to find the Java 9 APIs
            val javaSpecVersion = System.getProperty("java.specification.version")
            // For example, "9" or "17" parse to an int, while "1.8" gives null and falls through
            // to the method lookup.
            val majorVersion = javaSpecVersion?.toIntOrNull()

            // If we know JDK 9+, the version signals we have the API.
            if (majorVersion != null) {
                return@run majorVersion >= 9
            }

            // If we don't know, attempt to get a reference to the JDK 9 getter method.
            try {
                SSLSocket::class.java.getMethod("getApplicationProtocol")
                return@run true
            } catch (e: NoSuchMethodException) {
                // The getter is not available.
            }

            false
        }
    }
}
