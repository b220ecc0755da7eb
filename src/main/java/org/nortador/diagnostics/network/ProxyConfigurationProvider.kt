/*
 * Subclasses choose a proxy per URL; the host-and-port lookup first turns the pair into such a
 * URL.
 */
package org.nortador.diagnostics.network

abstract class ProxyConfigurationProvider {
    data class HttpProxyConfiguration(
        val host: String,
        val port: Int
    )

    abstract fun detectProxyForUrl(urlGlob: String): HttpProxyConfiguration?

    fun detectProxyForHostPort(host: String, port: Int): HttpProxyConfiguration? {
        return detectProxyForUrl(getUrlForHostPort(host, port))
    }
}

fun getUrlForHostPort(host: String, port: Int): String {
    return when (port) {
        80 -> "http://$host"
        443 -> "https://$host"
        else -> "https://$host:$port"
    }
}
