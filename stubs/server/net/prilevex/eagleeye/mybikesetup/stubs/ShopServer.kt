// Stand-in for the shop's search server, which cannot be had: a small working server on loopback
// that answers the suggest POST of ShopIntegration.searchHibike by searching its own catalogue
// (shop-catalogue.csv beside this file) for the posted pattern.
package net.prilevex.eagleeye.mybikesetup.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class ShopServer(port: Int = 0) {
    private class Product(val ean: String, val manufacturer: String, val model: String, val image: String)

    private val catalogue: List<Product> = ShopServer::class.java.getResourceAsStream("/shop-catalogue.csv")!!
        .bufferedReader().readLines().drop(1).filter { it.isNotBlank() }
        .map { it.split(';') }.map { Product(it[0], it[1], it[2], it[3]) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The URL that ShopIntegration takes through the shop.url setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/main.php?method=m_ajax"

    init {
        server.createContext("/main.php") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): ShopServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (exchange.requestMethod != "POST" || form["action"] != "suggest") {
            exchange.answerJson(400, "{\"error\":\"only the suggest action is served\"}")
            return
        }
        val pattern = form["param[pattern]"].orEmpty().trim()
        val products = JsonArray()
        if (pattern.isNotEmpty()) {
            catalogue.filter {
                it.ean == pattern || it.manufacturer.contains(pattern, true) || it.model.contains(pattern, true)
            }.forEach {
                products.add(JsonObject().apply {
                    addProperty("phrase", "${it.manufacturer} ${it.model}")
                    addProperty("image", "http://127.0.0.1:${server.address.port}/images/${it.image}")
                })
            }
        }
        exchange.answerJson(200, JsonObject().apply { add("products", products) }.toString())
    }
}
