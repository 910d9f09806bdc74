// Shared by the stand-in servers in this folder.
package net.prilevex.eagleeye.mybikesetup.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** An HTTP server on loopback (port 0: a free one) that hands the requests under path to handle. */
abstract class LoopbackServer(port: Int, path: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    protected val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(path) { exchange -> exchange.use { handle(it) } }
    }

    protected abstract fun handle(exchange: HttpExchange)

    fun start() = server.start()

    fun stop() = server.stop(0)
}

internal fun HttpExchange.answerJson(code: Int, json: String) {
    val bytes = json.toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}
