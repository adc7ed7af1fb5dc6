/*
 * Turns on session tickets and ALPN through the Conscrypt API, but only for sockets that Conscrypt
 * itself created. Other sockets are left untouched and report no selected protocol.
 */
package unnamed

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt

class ConscryptPlatform : PlatformAdapter {
    override val isEnabled: Boolean
        get() = ConscryptSupport.isSupported

    override fun configureTlsExtensions(
            sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>
    ) {
        // For a socket that is not a Conscrypt socket, both settings are skipped and the call does
        // nothing.
        if (isConscrypt(sslSocket)) {
            // Enable session tickets.
            Conscrypt.setUseSessionTickets(sslSocket, true)

            // Enable ALPN; the platform instance is read before the protocol names are resolved.
            Platform.instance
            Conscrypt.setApplicationProtocols(sslSocket, AlpnProtocols.toNames(protocols).toTypedArray())
        }
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        return if (isConscrypt(socket)) {
            Conscrypt.getApplicationProtocol(socket)
        } else null
    }

    override fun isConscrypt(socket: SSLSocket?): Boolean {
        return Conscrypt.isConscrypt(socket)
    }

    companion object {
        @JvmField
        val DEFAULT_ADAPTER = ConscryptAdapter()
    }
}
