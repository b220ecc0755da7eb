/*
 * Builds a Ktor HttpClient on the CIO engine whose request and connect timeouts share one value,
 * sending traffic through an HTTP proxy only when a proxy configuration is passed.
 */
package org.nortador.diagnostics.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.http
import io.ktor.client.plugins.HttpTimeout

object HttpClientFactory {
    fun getClient(
        timeoutMs: Long,
        httpProxyConfiguration: ProxyConfigurationProvider.HttpProxyConfiguration?
    ): HttpClient {

        return HttpClient(engineFactory = CIO) {
            // One timeoutMs bounds both the connection setup and the whole request.
            install(HttpTimeout) {
                this.requestTimeoutMillis = timeoutMs
                this.connectTimeoutMillis = timeoutMs
            }

            if (httpProxyConfiguration != null)
                engine {
                    proxy =
                        ProxyBuilder.http("http://${httpProxyConfiguration.host}:${httpProxyConfiguration.port}/")
                }
        }
    }
}
