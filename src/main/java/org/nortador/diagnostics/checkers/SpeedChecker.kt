/*
 * Times one GET to a fixed endpoint and passes when the round trip is shorter than
 * slowThresholdMs. It asks the proxy provider which proxy applies to that URL, builds a client
 * with that proxy and timeoutMs, and closes the client after each run. A failure in the request
 * gives a failed result with the connection code and the exception message.
 */
package org.nortador.diagnostics.checkers

import io.ktor.client.request.request
import io.ktor.http.HttpMethod

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.nortador.diagnostics.Checker
import org.nortador.diagnostics.models.CheckResult
import org.nortador.diagnostics.models.CheckerConfig
import org.nortador.diagnostics.models.CheckerMessages
import org.nortador.diagnostics.models.Help
import org.nortador.diagnostics.network.HttpClientFactory
import org.nortador.diagnostics.network.ProxyConfigurationProvider

class SpeedChecker(
    private val slowThresholdMs: Long,
    private val timeoutMs: Long,
    private val proxyConfigurationProvider: ProxyConfigurationProvider
) : Checker {

    override suspend fun check(): CheckResult {
        val detected = proxyConfigurationProvider.detectProxyForUrl(TEST_ENDPOINT)
        // A new client is made on each run, and the finally block closes it whether the request
        // returns or throws.
        val client = HttpClientFactory.getClient(timeoutMs, detected)
        // Only the request is inside the try, so errors from proxy detection or client creation
        // are not caught here.
        try {
            val response = client.request(TEST_ENDPOINT) {
                method = HttpMethod.Get
            }
            // Both timestamps are in milliseconds, so a request at 1000 and a response at 1350
            // give a latency of 350.
            val latency = response.responseTime.timestamp - response.requestTime.timestamp
            // The comparison is strict, so with slowThresholdMs set to 350 a latency of 350 fails
            // and 349 passes.
            return CheckResult(
                ok = latency.toDuration(DurationUnit.MILLISECONDS) < slowThresholdMs.toDuration(DurationUnit.MILLISECONDS),
                ERROR_MESSAGE_SPEED,
                listOf(
                    "Took ${latency.toDuration(DurationUnit.MILLISECONDS)} to respond"
                )
            )
        } catch (e: Exception) {
            // Any exception from the request lands here and is reported through its message, which
            // may be null.
            return CheckResult(
                ok = false,
                ERROR_MESSAGE_CONNECTION,
                listOf(
                    "Could not connect to calculate speed: ${e.message}"
                )
            )
        } finally {
            client.close()
        }
    }

    override fun configuration(): CheckerConfig =
        CheckerConfig(
            messages = CheckerMessages(
                pass = "Your internet connection is fine",
                fail = listOf(
                    "Your internet connection is not fast enough to run Nortador. You need to contact your IT admin",
                    "Your internet connection is down or your system cannot access Nortador URLs"
                ),
                startedOperation = "Checking the network speed matches requirements"
            ),
            helps = listOf(
                Help(
                    type = "link",
                    details = buildJsonObject {
                        put("url", "https://www.speedtest.net/")
                        put("title", "Check your connection speed")
                    }
                )
            )
        )

    companion object {
        private const val TEST_ENDPOINT = "https://web.rest-api.vendor-cloud.example/"
        // The values 0 and 1 follow the same order as the two fail texts in configuration(): slow
        // speed first, then no connection.
        private const val ERROR_MESSAGE_SPEED = 0
        private const val ERROR_MESSAGE_CONNECTION = 1
    }
}
