// Stand-in for the sync server, which cannot be had: a small working server on loopback that keeps
// what is PUT to storage/v2/{uuid} and answers GET with it, as the app's RestService expects.
package net.prilevex.eagleeye.mybikesetup.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class SyncServer(port: Int = 0) : LoopbackServer(port, "/warehouse/storage/v2/") {
    private data class Stored(val id: String, val uuid: String, val value: String)

    private val stored = ConcurrentHashMap<String, Stored>()
    private val nextId = AtomicInteger(1)

    /** The base URL that SyncService takes through the sync.url setting. */
    val baseUrl: String get() = "$address/warehouse/"

    override fun handle(exchange: HttpExchange) {
        val uuid = exchange.requestURI.path.substringAfter("/warehouse/storage/v2/")
        when (exchange.requestMethod) {
            "GET" -> {
                val entry = stored[uuid]
                if (entry == null) exchange.answerJson(404, "{\"message\":\"no data for $uuid\"}")
                else exchange.answerJson(200, Gson().toJson(entry))
            }
            "PUT" -> {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                if (uuid.isEmpty() || !JsonParser.parseString(body).isJsonArray) {
                    exchange.answerJson(400, "{\"message\":\"a uuid and a list of bikes are needed\"}")
                    return
                }
                val entry = Stored(nextId.getAndIncrement().toString(), uuid, body)
                stored[uuid] = entry
                exchange.answerJson(200, Gson().toJson(entry))
            }
            else -> exchange.answerJson(405, "{\"message\":\"method not allowed\"}")
        }
    }
}
