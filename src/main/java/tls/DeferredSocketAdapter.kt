/*
 * Implements SocketAdapter by delegating to one adapter that the factory creates lazily, on the
 * first socket it matches. matchesSocket asks the factory directly without creating anything. The
 * other calls go through the synchronized findAdapter, which creates the shared delegate once and
 * then reuses it for later sockets without checking them again.
 */
package tls

import okhttp3.Protocol

import javax.net.ssl.SSLSocket

internal class DeferredSocketAdapter(private val adapterFactory: SocketAdapterFactory) :
    SocketAdapter {
    private var socketAdapter: SocketAdapter? = null
    override val isSupported: Boolean
        get() = true

    override fun matchesSocket(sslSocket: SSLSocket) =
        adapterFactory.matchesSocket(sslSocket)

    /**
     * Gives null when no delegate exists yet and the factory rejects this socket.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket) =
        findAdapter(sslSocket)?.getSelectedProtocol(sslSocket)

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        // Does nothing when no delegate could be found for this socket.
        findAdapter(sslSocket)?.configureTls(sslSocket, hostname, protocols)
    }

    // The delegate is created lazily, on the first socket the factory accepts
    @Synchronized
    private fun findAdapter(sslSocket: SSLSocket): SocketAdapter? {
        if (socketAdapter == null && adapterFactory.matchesSocket(sslSocket)) {
            socketAdapter = adapterFactory.createAdapter(sslSocket)
        }
        return socketAdapter
    }

    interface SocketAdapterFactory {
        fun matchesSocket(sslSocket: SSLSocket): Boolean
        fun createAdapter(sslSocket: SSLSocket): SocketAdapter
    }
}
