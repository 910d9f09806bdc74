// Stand-in for the shop's search server, which cannot be had: a small working server on loopback
// that answers the suggest POST of ShopIntegration.searchHibike by searching its own catalogue
// (shop-catalogue.csv beside this file) for the posted pattern.
package net.prilevex.eagleeye.mybikesetup.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

class ShopServer(port: Int = 0) : LoopbackServer(port, "/main.php") {
    private class Product(val ean: String, val manufacturer: String, val model: String, val image: String)

    private val catalogue: List<Product> = ShopServer::class.java.getResourceAsStream("/shop-catalogue.csv")!!
        .bufferedReader().readLines().drop(1).filter { it.isNotBlank() }
        .map { it.split(';') }.map { Product(it[0], it[1], it[2], it[3]) }

    /** The URL that ShopIntegration takes through the shop.url setting. */
    val url: String get() = "$address/main.php?method=m_ajax"

    override fun handle(exchange: HttpExchange) {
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
                    // a product without a picture comes without an image field
                    if (it.image.isNotEmpty()) addProperty("image", "$address/images/${it.image}")
                })
            }
        }
        exchange.answerJson(200, JsonObject().apply { add("products", products) }.toString())
    }
}
