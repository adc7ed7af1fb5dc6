/*
 * Turns on session tickets and ALPN through the Conscrypt API, but only for sockets that Conscrypt
 * itself created. Other sockets are left untouched and report no selected protocol.
 */
package unnamed

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.SocketAdapter
import org.conscrypt.Conscrypt

class ConscryptPlatform : SocketAdapter {
    override fun isSupported(): Boolean =
        okhttp3.internal.platform.ConscryptPlatform.isSupported

    override fun configureTlsExtensions(
            sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>
    ) {
        // For a socket that is not a Conscrypt socket, both settings are skipped and the call does
        // nothing.
        if (matchesSocket(sslSocket)) {
            // Enable session tickets.
            Conscrypt.setUseSessionTickets(sslSocket, true)

            // Enable ALPN; the platform instance is read before the protocol names are resolved.
            Platform.get()
            Conscrypt.setApplicationProtocols(sslSocket, Platform.alpnProtocolNames(protocols).toTypedArray())
        }
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        return if (matchesSocket(socket)) {
            Conscrypt.getApplicationProtocol(socket)
        } else null
    }

    override fun matchesSocket(socket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(socket)
    }

    companion object {
        @JvmField
        val DEFAULT_ADAPTER = ConscryptPlatform()
    }
}
