/*
 * Looks up inventory items by EAN through a shop's suggest endpoint and opens shop search pages in
 * the browser. search wraps the blocking searchHibike call in a Single. searchHibike sends its
 * form fields through post on the shared OkHttpClient and turns the JSON "products" array into
 * InventoryItems, which it appends to the caller's list. Each open method builds a search URL and
 * passes it to Util.openBrowser: three of them search by EAN when it is present, and two always
 * use the URL-encoded "model manufacturer".
 */
package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.Single
import io.reactivex.SingleEmitter

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

import net.prilevex.eagleeye.mybikesetup.Util
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ShopIntegration {
    /**
     * Every post from this instance goes through this client.
     */
    var client: OkHttpClient = OkHttpClient()

    /**
     * The blocking HTTP call runs when the Single is subscribed, on the subscriber's scheduler. An
     * empty list is a valid success. Any thrown exception becomes onError, unless the search was
     * disposed meanwhile: then no one waits for it.
     */
    fun search(ean: String): Single<List<InventoryItem>> {
        return Single.create<List<InventoryItem>> { it ->
            try {
                val resultList = ArrayList<InventoryItem>()
                // On an unsuccessful response searchHibike has already signalled an error and
                // returns; the emitter then ignores the onSuccess that follows.
                searchHibike(resultList, ean, it)
                it.onSuccess(resultList)
            } catch (e: Exception) {
                e.printStackTrace()
                it.tryOnError(e)
            }
        }

    }

    @Throws(IOException::class)
    fun searchHibike(resultList: ArrayList<InventoryItem>, ean: String, it: SingleEmitter<List<InventoryItem>>) {
        // Each entry becomes one form field of the POST; the pattern field carries the EAN being
        // searched.
        val params = kotlin.collections.HashMap<String, String>()
        params["action"] = "suggest"
        params["param[languageID]"] = "1"
        params["param[pattern]"] = ean
        // The URL comes from the system property "shop.url" when it is set, and otherwise falls
        // back to the built-in address.
        val response = post(
                System.getProperty("shop.url", "https://www.hibike.de/main.php?method=m_ajax"),
                params
        )

        if (!response.isSuccessful) {
            // The body is never read on this path, so closing the response here releases its
            // connection; the error text carries the HTTP status, such as "Call failed (404) ".
            response.close()
            it.tryOnError(Exception("Call failed (${response.code()}) "))
            return
        }

        // string() reads the whole body. A null or empty body makes Gson return null, and the null
        // check below then yields an empty result list.
        val body = response.body()?.string()
        val json = Gson().fromJson(body, JsonObject::class.java)


        if (json != null && json["products"] != null) {
            // A "products" value that is not an array makes this cast throw, and search turns that
            // into an error.
            for (e in json["products"] as JsonArray) {
                val obj = e as JsonObject
                try {
                    val phrase = obj.getAsJsonPrimitive("phrase")
                    val phraseString = phrase.asString
                    // The phrase is "<manufacturer> <model>"
                    val split = phraseString.indexOf(' ')
                    // Only the first space splits the phrase, so "Acme Pro 9" gives manufacturer
                    // "Acme" and model "Pro 9".
                    val manufacturer = phraseString.substring(0, split)
                    val model = phraseString.substring(split + 1)
                    val imageurl = obj.getAsJsonPrimitive("image").asString
                    // Every result gets no id, an empty category, the searched EAN rather than one
                    // from the response, and status 50.
                    resultList.add(
                            InventoryItem(
                                    id = null,
                                    model = model,
                                    manufacturer = manufacturer,
                                    category = "",
                                    ean = ean,
                                    status = 50,
                                    imageUrl = imageurl
                            )
                    )
                } catch (e: Exception) {
                    // An entry without a space in its phrase or without an image is left out;
                    // the other entries are still found.
                    e.printStackTrace()
                }
            }
        }
    }

    @Throws(IOException::class)
    fun post(url: String, data: HashMap<String, String>): Response {

        val builder = FormBody.Builder()
        // Each map entry is added as one form field, in the map's iteration order.
        data.entries.map {
            builder.add(it.key, it.value)
        }
        val request = Request.Builder()
                .url(url)
                .post(builder.build())
                .build()
        // execute() blocks the calling thread until the response arrives, and the caller owns the
        // returned Response and must close it.
        return client.newCall(request).execute()
    }

    fun openAmazon(context: Context, value: InventoryItem) {
        var searchterm = value.ean
        // An EAN goes into the URL as it is; only the fallback is URL-encoded, so model "Pro 9"
        // and manufacturer "Acme" become "Pro%209%20Acme".
        if (searchterm.isEmpty()) {
            searchterm = Uri.encode(value.model + " " + value.manufacturer)
        }

        Util.openBrowser(
                context,
                "https://www.amazon.de/s?k=$searchterm" +
                        "&_encoding=UTF8&camp=1638&creative=6742&linkCode=ur2&site" +
                        "-redirect=de&tag=YOUR_ASSOCIATE_TAG"
        )
    }

    fun openBikeComponents(context: Context, value: InventoryItem) {
        var searchterm = value.ean
        if (searchterm.isEmpty()) {
            searchterm = Uri.encode(value.model + " " + value.manufacturer)
        }

        Util.openBrowser(
                context,
                "https://www.bike-components.de/de/s/?keywords=$searchterm"
        )
    }

    fun openBike24(context: Context, value: InventoryItem) {
        // This search ignores the EAN and always uses model and manufacturer.
        val searchterm = Uri.encode(value.model + " " + value.manufacturer)

        Util.openBrowser(
                context, "https://www.bike24.de/suche?searchTerm=$searchterm"
        )
    }

    fun openCRC(context: Context, value: InventoryItem) {
        val searchterm = Uri.encode(value.model + " " + value.manufacturer)

        Util.openBrowser(
                context, "https://www.chainreactioncycles.com/de/de/s?q=$searchterm&cat=direct"
        )
    }

    fun openHibike(context: Context, value: InventoryItem) {
        var searchterm = value.ean
        if (searchterm.isEmpty()) {
            searchterm = Uri.encode(value.model + " " + value.manufacturer)
        }

        Util.openBrowser(
                context,
                "https://www.hibike.de/finde-produkte-marken-und-mehr-mg-1--1" +
                        "?query=$searchterm"
        )
    }
}
