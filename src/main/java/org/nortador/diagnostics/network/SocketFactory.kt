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
            val proxy = Socket(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy.host, proxy.port)))
            proxy.connect(InetSocketAddress(host, port))

            return proxy
        }
    }
}
