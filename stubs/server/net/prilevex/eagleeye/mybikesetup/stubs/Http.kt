// Shared by the stand-in servers in this folder.
package net.prilevex.eagleeye.mybikesetup.stubs

import com.sun.net.httpserver.HttpExchange

internal fun HttpExchange.answerJson(code: Int, json: String) {
    val bytes = json.toByteArray(Charsets.UTF_8)
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.write(bytes)
}
