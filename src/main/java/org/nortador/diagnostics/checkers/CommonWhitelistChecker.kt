/*
 * Checks that each host and port in a subclass's domains map answers an HTTP GET, going through
 * the proxy that the provider detects for that host. check walks the map in iteration order and
 * calls checkHostPort for each entry. checkHostPort builds a fresh client, adds one message and
 * returns whether the request went through. A failed request clears the overall flag but does not
 * stop the loop. configuration returns fixed pass and fail texts and a help link, all built around
 * checkName.
 */
package org.nortador.diagnostics.checkers

import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.diagnostics.network.HttpClientFactory
import org.nortador.diagnostics.network.ProxyConfigurationProvider
import org.nortador.diagnostics.network.getUrlForHostPort

abstract class CommonWhitelistChecker(
    private val checkName: String,
    private val proxyConfigurationProvider: ProxyConfigurationProvider
) : Checker {
    protected abstract val domains: Map<String, Int>

    override suspend fun check(): CheckResult {
        var overallOk = true
        val messages = mutableListOf<String>()
        // Every entry is tried even after a failure, so messages always hold one line per host, in
        // map order.
        domains.forEach { (host, port) -> if (!checkHostPort(host, port, messages)){
            overallOk = false
        } }
        return CheckResult(
            ok = overallOk,
            errorIndex = 0,
            messages = messages,
        )
    }

    private suspend fun checkHostPort(host: String, port: Int, messages: MutableList<String>): Boolean {
        val proxyConfig = proxyConfigurationProvider.detectProxyForHostPort(host, port)
        // A client is built for each host because the proxy settings can differ from one host to
        // the next.
        val client = HttpClientFactory.getClient(TIMEOUT, proxyConfig)
        return try {
            // Proxy detection above sits outside the try, so an exception there leaves check
            // without a result rather than adding a failure message.
            val response = client.request(getUrlForHostPort(host, port)) {
                method = HttpMethod.Get
            }
            // The status is only reported, not tested, so any HTTP response, even an error status,
            // counts as reachable.
            messages.add("$checkName domain $host:$port is reachable: ${response.status}")
            true
        } catch (e: Exception) {
            messages.add("$checkName domain $host:$port is not reachable: ${e.message}")
            false
        } finally {
            // Runs after both success and failure, so each per-host client is closed before the
            // next host is tried.
            client.close()
        }
    }

    override fun configuration(): CheckerConfig {
        return CheckerConfig(
            messages = CheckerMessages(
                pass = "Your system has access to $checkName URLs",
                fail = listOf("Your system cannot access $checkName URLs"),
                startedOperation = "Checking whether your system has access to $checkName URLs"
            ),
            helps = listOf(
                Help(
                    type = "link",
                    details = buildJsonObject {
                        put("url", "https://support.vendor.example/hc/en-gb/articles/1001-Network-Allowlist")
                        put("title", "Help page on domains to whitelist")
                    }
                )
            )
        )
    }

    companion object {
        private const val TIMEOUT = 10000L
    }
}
