/*
 * Opens a TCP socket to a host and port, either directly or through the given HTTP proxy.
 */
package org.nortador.diagnostics.network

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

object SocketFactory {
    fun getSocket(
        host: String,
        port: Int,
        proxy: ProxyConfigurationProvider.HttpProxyConfiguration?
    ): Socket {
        return if (proxy == null)
            Socket(host, port)
        else {
            // The proxy-bound socket is created unconnected; connect then reaches the target
            // through the proxy.
            val socket = Socket(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, proxy.port)))
            socket.connect(InetSocketAddress(host, port))

            socket
        }
    }
}
