/*
 * Runs the speed and allowlist checkers against the local servers from TestNet. Each TestProxy
 * records the URLs it was asked about and the CONNECT targets it tunnelled, and sends every tunnel
 * to the local TLS server. Its refusal predicate answers 403 for chosen hosts, which drives the
 * failure paths. Further tests cover descriptor release, SocketFactory, and URL building.
 */
package org.nortador.diagnostics

import com.sun.management.UnixOperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

import org.nortador.diagnostics.checkers.*
import org.nortador.diagnostics.network.*

class NetworkTest {
    @Test
    fun `speed check passes within the threshold through the detected proxy`() = runBlocking {
        val proxy = TestProxy(TlsServer.port)
        val result = SpeedChecker(10_000, 10_000, proxy).check()
        // The provider is asked once, with a trailing slash, and then the tunnel goes to port 443
        // of that host.
        assertEquals(listOf("https://web.rest-api.vendor-cloud.example/"), proxy.asked)
        assertEquals(listOf("web.rest-api.vendor-cloud.example:443"), proxy.tunnels)
        assertEquals(true, result.ok, result.messages.toString())
        assertEquals(0, result.errorIndex)
    }

    @Test
    fun `speed check fails with index 0 when slower than the threshold`() = runBlocking {
        // With a first argument of 0, any measured time exceeds the threshold.
        val result = SpeedChecker(0, 10_000, TestProxy(TlsServer.port)).check()
        assertEquals(false, result.ok)
        assertEquals(0, result.errorIndex)
        assertTrue(result.messages[0].startsWith("Took "))
    }

    @Test
    fun `speed check fails with index 1 when it cannot connect`() = runBlocking {
        // Refusing every host makes each tunnel answer 403, so no request reaches the server.
        val result = SpeedChecker(10_000, 10_000, TestProxy(TlsServer.port) { true }).check()
        assertEquals(false, result.ok)
        assertEquals(1, result.errorIndex)
        assertTrue(result.messages[0].startsWith("Could not connect to calculate speed"))
    }

    @Test
    fun `allowlist check passes when every domain is reachable through its proxy`() = runBlocking {
        val proxy = TestProxy(TlsServer.port)
        val result = NortadorWhitelistChecker(proxy).check()
        assertEquals(true, result.ok, result.messages.toString())
        // The fourth line is the chat domain's, so domains are reported in a fixed order, each
        // with the status text appended.
        assertEquals("Nortador domain chat.vendor-cloud.example:443 is reachable: 200 OK", result.messages[3])
        assertTrue("https://chat.vendor-cloud.example" in proxy.asked)
        assertTrue("chat.vendor-cloud.example:443" in proxy.tunnels)
    }

    @Test
    fun `allowlist check fails when one domain is unreachable`() = runBlocking {
        val result = AWSWhitelistChecker(TestProxy(TlsServer.port) { it.startsWith("sts.") }).check()
        assertEquals(false, result.ok)
        // One failure does not stop the other five domains from being reported.
        assertEquals(6, result.messages.size)
        assertTrue(result.messages[2].startsWith("AWS domain sts.us-east-1.amazonaws.com:443 is not reachable: "))
        assertTrue(result.messages[0].startsWith("AWS domain logs.us-east-1.amazonaws.com:443 is reachable"))
    }

    @Test
    fun `speed and allowlist checks close their clients`() = runBlocking {
        val proxy = TestProxy(TlsServer.port) { true }
        // The cast needs the Unix MXBean, so this test runs only on Unix-like JVMs.
        val files = ManagementFactory.getOperatingSystemMXBean() as UnixOperatingSystemMXBean
        // A warm-up run keeps one-time setup from being counted as a leak.
        SpeedChecker(10_000, 10_000, proxy).check()
        val before = files.openFileDescriptorCount
        repeat(5) { SpeedChecker(10_000, 10_000, proxy).check(); AWSWhitelistChecker(proxy).check() }
        val leftOpen = files.openFileDescriptorCount - before
        // Ten checks leaking one descriptor each would reach the limit and fail.
        assertTrue(leftOpen < 10, "$leftOpen files left open")
    }

    @Test
    fun `socket connects directly and through the proxy`() {
        val echo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        serve(echo) { it.inputStream.transferTo(it.outputStream) }
        val proxy = TestProxy(null)
        // null connects directly; the proxy config goes through CONNECT, so exactly one tunnel is
        // recorded.
        listOf(null, proxy.detectProxyForUrl("")).forEach { config ->
            SocketFactory.getSocket("127.0.0.1", echo.localPort, config).use { socket ->
                socket.outputStream.write("ping\n".toByteArray())
                assertEquals("ping", socket.inputStream.bufferedReader().readLine())
            }
        }
        assertEquals(listOf("127.0.0.1:${echo.localPort}"), proxy.tunnels)
    }

    @Test
    fun `proxy is detected for the URL of a host and port`() {
        // Ports 80 and 443 pick the scheme and drop the port; any other port keeps https and
        // appends the port.
        assertEquals("http://a.example", getUrlForHostPort("a.example", 80))
        assertEquals("https://a.example", getUrlForHostPort("a.example", 443))
        assertEquals("https://a.example:8443", getUrlForHostPort("a.example", 8443))
        val proxy = TestProxy(null)
        assertNotNull(proxy.detectProxyForHostPort("a.example", 8443))
        assertEquals(listOf("https://a.example:8443"), proxy.asked)
    }
}
