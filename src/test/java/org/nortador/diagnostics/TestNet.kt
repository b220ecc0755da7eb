/*
 * The servers run on daemon threads started by serve, one per connection, so tests never stop
 * them, and a handler exception only drops that connection. TlsServer is built on the first read
 * of port, and it also points the JVM-wide trust store at its generated certificate.
 */
package org.nortador.diagnostics

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

import org.nortador.diagnostics.network.ProxyConfigurationProvider

// Servers on 127.0.0.1 for the network tests: a TLS server that answers every GET with 200,
// and an HTTP proxy that tunnels CONNECT to it (or to the port asked for) unless the host is refused.
object TlsServer {
    val port: Int by lazy {
        // The file is deleted at once so keytool creates a fresh keystore at that path.
        val store = File.createTempFile("diagnostics", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(
            "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", "$store",
            "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "test", "-keyalg", "RSA",
            "-dname", "CN=vendor-cloud.example", "-validity", "2",
            "-ext", "SAN=dns:*.vendor-cloud.example,dns:*.rest-api.vendor-cloud.example,dns:*.us-east-1.amazonaws.com,dns:*.eu-west-1.amazonaws.com",
        ).inheritIO().start()
        check(keytool.waitFor() == 0)
        // This is JVM-wide, so it must happen before any client builds its default TLS context.
        System.setProperty("javax.net.ssl.trustStore", "$store")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }, "changeit".toCharArray())
        }
        val server = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Reads and discards the request head, then answers 200 with an empty body and closes.
        serve(server) { socket ->
            readHead(socket.inputStream)
            socket.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            socket.close()
        }
        server.localPort
    }
}

/**
 * A null upstreamPort tunnels to the port in the CONNECT target; refused receives just the host.
 */
class TestProxy(private val upstreamPort: Int?, private val refused: (String) -> Boolean = { false }) : ProxyConfigurationProvider() {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    // These lists are synchronized because handler threads append while tests read them.
    val asked: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val tunnels: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        serve(server) { client ->
            val target = readHead(client.inputStream).split(' ')[1]
            tunnels += target
            val (host, port) = target.split(':')
            if (refused(host)) {
                client.outputStream.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                client.close()
            } else {
                val upstream = Socket(InetAddress.getLoopbackAddress(), upstreamPort ?: port.toInt())
                client.outputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                // One thread copies upstream to client while this handler thread copies client to
                // upstream.
                thread(isDaemon = true) { pipe(upstream, client) }
                pipe(client, upstream)
            }
        }
    }

    override fun detectProxyForUrl(urlGlob: String): HttpProxyConfiguration {
        asked += urlGlob
        return HttpProxyConfiguration("127.0.0.1", server.localPort)
    }
}

fun serve(server: ServerSocket, handle: (Socket) -> Unit) {
    thread(isDaemon = true) {
        while (true) {
            val socket = server.accept()
            thread(isDaemon = true) { runCatching { handle(socket) } }
        }
    }
}

fun readHead(input: InputStream): String {
    val head = StringBuilder()
    // Throws if the stream ends before the blank line, and each byte is taken as one char.
    while (!head.endsWith("\r\n\r\n")) head.append(input.read().also { check(it >= 0) }.toChar())
    return head.toString()
}

private fun pipe(from: Socket, to: Socket) {
    runCatching { from.inputStream.transferTo(to.outputStream) }
    // Half-closing passes end-of-stream on so the peer can finish.
    runCatching { to.shutdownOutput() }
}
