/*
 * Platform adapter for BouncyCastle TLS sockets. It reports support through BouncyCastlePlatform,
 * writes the application protocol list into the socket's parameters when matchesSocket accepts the
 * socket, and reads back the negotiated protocol.
 */
package unnamed

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.BouncyCastlePlatform
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.SocketAdapter
import org.bouncycastle.jsse.BCSSLSocket

/** Sets the app-layer protocol on the BouncyCastle socket. */
class AlpnSocketAdapter : SocketAdapter {
    override fun isSupported(): Boolean = BouncyCastlePlatform.isSupported

    override fun matchesSocket(socket: SSLSocket): Boolean = socket is BCSSLSocket

    override fun configureTlsExtensions(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        if (matchesSocket(sslSocket)) {
            val bcSocket = sslSocket as BCSSLSocket
            val sslParameters = bcSocket.parameters.apply {
                applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
            }
            bcSocket.parameters = sslParameters
        }
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        val bcSocket = socket as BCSSLSocket
        // An empty negotiated protocol is reported as null, the same as no protocol at all.
        return bcSocket.applicationProtocol?.ifEmpty { null }
    }

    companion object
}
