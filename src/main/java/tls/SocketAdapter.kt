package tls

import okhttp3.Protocol
import javax.net.ssl.SSLSocket

/**
 * Sets up TLS on the sockets of one TLS provider: the host name and the application protocols
 * offered (ALPN), and reads back the protocol the server chose.
 */
interface SocketAdapter {
    /** The provider is there on this device. */
    val isSupported: Boolean

    /** [sslSocket] comes from this adapter's provider. */
    fun matchesSocket(sslSocket: SSLSocket): Boolean

    /** The protocol the server chose on [sslSocket], null before the handshake or when none was. */
    fun getSelectedProtocol(sslSocket: SSLSocket): String?

    /** Names [hostname] on [sslSocket] and offers [protocols]. */
    fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>)
}
