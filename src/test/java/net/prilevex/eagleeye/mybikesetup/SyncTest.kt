/*
 * Tests syncing the app's bikes with a sync server on loopback, whose address the app reads from
 * the sync.url system property, set before each test and cleared after it. The test talks to the
 * same server over OkHttp and Gson. storeFromElsewhere writes a bike list under an id as another
 * device would, and stored reads back what the server holds. Each check can therefore compare the
 * server copy, the local database, the shared settings and the drawer.
 */
package net.prilevex.eagleeye.mybikesetup

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.zxing.client.android.Intents
import net.prilevex.eagleeye.mybikesetup.data.importer.Bike
import net.prilevex.eagleeye.mybikesetup.data.importer.LoadStoredResponse
import net.prilevex.eagleeye.mybikesetup.data.importer.Setup
import net.prilevex.eagleeye.mybikesetup.data.importer.SetupItem
import net.prilevex.eagleeye.mybikesetup.data.importer.Todo
import net.prilevex.eagleeye.mybikesetup.fragments.ImportFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SettingsFragment
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import com.sun.net.httpserver.HttpExchange
import net.prilevex.eagleeye.mybikesetup.stubs.LoopbackServer
import net.prilevex.eagleeye.mybikesetup.stubs.SyncServer
import net.prilevex.eagleeye.mybikesetup.stubs.answerJson
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SyncTest : AppTestBase() {
    private lateinit var server: SyncServer
    private val http = OkHttpClient()

    @Before
    fun startServer() {
        server = SyncServer().apply { start() }
        System.setProperty("sync.url", server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("sync.url")
    }

    /** What another device stores under the id: one bike with a setup and a to-do. */
    private fun storeFromElsewhere(uuid: String, name: String): LoadStoredResponse {
        // The answer to the PUT is parsed as a LoadStoredResponse; its id is what the app should
        // take as syncId when it adopts this copy.
        val bikes = listOf(Bike(50, name, listOf(Setup(60, "Race", listOf(SetupItem("Sag (%)", "25")), listOf(), listOf())), listOf(Todo(70, false, "Chain"))))
        val request = Request.Builder().url(server.baseUrl + "storage/v2/$uuid")
            .put(RequestBody.create(MediaType.parse("application/json"), Gson().toJson(bikes))).build()
        return Gson().fromJson(http.newCall(request).execute().body()!!.string(), LoadStoredResponse::class.java)
    }

    /**
     * The server holds the bike list as a JSON string in the value field, so the body is parsed
     * twice: first the response, then value as a bike array.
     */
    private fun stored(uuid: String): List<Bike> {
        val response = http.newCall(Request.Builder().url(server.baseUrl + "storage/v2/$uuid").build()).execute()
        val value = Gson().fromJson(response.body()!!.string(), LoadStoredResponse::class.java).value
        return Gson().fromJson(value, Array<Bike>::class.java).toList()
    }

    private fun openSettings(activity: MainActivity) {
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_settings
        idleUntil("settings") { page(activity) is SettingsFragment && activity.findViewById<View>(R.id.syncButton) != null }
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun menu(activity: MainActivity, id: Int) {
        idleUntil { true }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu
        assertTrue(menu.findItem(id).isVisible)
        menu.performIdentifierAction(id, 0)
        idleUntil { true }
    }

    /**
     * Reads all bikes with their setups and to-dos from the app's database, to compare with the
     * server copy.
     */
    private fun localBikes() = query { db.bikesService._getAllBikeAndSetups() }

    @Test
    fun syncMakesAnIdUploadsAndLaterTakesAnotherDevicesCopy() {
        settings.enableSync = true
        val activity = launch()
        openSettings(activity)
        activity.findViewById<View>(R.id.syncButton)!!.performClick()
        idleUntil("first sync") { text(activity, R.id.successMsgView).startsWith(activity.getString(R.string.last_sync)) }
        val uuid = settings.syncUserID
        // The first sync creates a 96-character id, shows it in userIdView and uploads all three
        // local bikes, Bike1 with three setups.
        assertEquals(96, uuid.length)
        assertEquals(uuid, text(activity, R.id.userIdView))
        assertEquals(listOf("Bike1", "Bike2", "Bike3"), stored(uuid).map { it.name })
        assertEquals(3, stored(uuid)[0].setups.size)

        // the server still holds the copy of the last sync: local changes stay and are uploaded
        query { db.bikesService.upd(localBikes()[2].bike.copy(name = "Bike3 renamed")) }
        idleUntil("renamed in drawer") { drawerTexts(activity).contains("Bike3 renamed") }
        openSettings(activity)
        activity.findViewById<View>(R.id.syncButton)!!.performClick()
        idleUntil("local change uploaded") { stored(uuid).map { it.name } == listOf("Bike1", "Bike2", "Bike3 renamed") }
        assertEquals("Bike3 renamed", localBikes()[2].bike.name)

        // A copy from elsewhere means the server no longer holds what was last synced; the sync
        // takes that copy, replaces the local bikes and uploads again, so syncId ends at neither
        // the old value nor the other copy's id.
        val elsewhere = storeFromElsewhere(uuid, "Downhill")
        val lastSynced = settings.syncId
        activity.findViewById<View>(R.id.syncButton)!!.performClick()
        // the sync id becomes the other copy's, then that of the upload after the replacement
        idleUntil("sync took the other copy, then uploaded it") { settings.syncId != lastSynced && settings.syncId != elsewhere.id }
        assertEquals(listOf("Downhill"), stored(uuid).map { it.name })
        assertEquals(listOf("Downhill"), localBikes().map { it.bike.name })
        assertEquals("Race", localBikes()[0].setups.single().name)
        assertEquals("Chain", localBikes()[0].todos.single().text)
        idleUntil("drawer") { drawerTexts(activity).first() == "Downhill" }
    }

    @Test
    fun syncShowsWhyItFailed() {
        settings.enableSync = true
        val activity = launch()
        openSettings(activity)
        server.stop()
        activity.findViewById<View>(R.id.syncButton)!!.performClick()
        idleUntil("message") { text(activity, R.id.successMsgView).contains("ERROR (") }
        assertTrue(text(activity, R.id.successMsgView).contains("127.0.0.1"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
    }

    @Test
    fun syncAndUploadEndWhenTheServerIsUnavailableOrGivesNoId() {
        // Port 0 lets the system pick a free port; this server answers each GET with 503 and any
        // other method with 200 and an empty id, and both the sync and the upload must still end
        // with the progress bar gone.
        val unavailable = object : LoopbackServer(0, "/warehouse/") {
            val baseUrl get() = "$address/warehouse/"
            override fun handle(exchange: HttpExchange) =
                if (exchange.requestMethod == "GET") exchange.answerJson(503, "{}") else exchange.answerJson(200, "{\"id\":\"\",\"uuid\":\"device-a\",\"value\":\"[]\"}")
        }
        unavailable.start()
        System.setProperty("sync.url", unavailable.baseUrl)
        try {
            settings.enableSync = true
            settings.syncUserID = "device-a"
            val activity = launch()
            openSettings(activity)
            activity.findViewById<View>(R.id.syncButton)!!.performClick()
            idleUntil("failed sync") { text(activity, R.id.successMsgView).contains("ERROR (HTTP 503") && activity.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }

            // advancedMode makes the upload action available in the toolbar, and menu asserts it
            // is visible before using it.
            menu(activity, R.id.advancedMode)
            menu(activity, R.id.uploadButton)
            idleUntil("upload ended") { activity.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }
        } finally {
            unavailable.stop()
        }
    }

    @Test
    fun advancedModeUploadsAndDownloads() {
        settings.enableSync = true
        settings.syncUserID = "device-a"
        val activity = launch()
        openSettings(activity)
        menu(activity, R.id.advancedMode)
        menu(activity, R.id.uploadButton)
        idleUntil("uploaded") { text(activity, R.id.successMsgView).isNotEmpty() && stored("device-a").size == 3 }

        storeFromElsewhere("device-a", "Gravel")
        // Download replaces all local bikes with the Gravel copy, one bike with one setup, and the
        // drawer follows.
        menu(activity, R.id.downloadButton)
        idleUntil("downloaded") { localBikes().map { it.bike.name to it.setups.size } == listOf("Gravel" to 1) && drawerTexts(activity)[0] == "Gravel" }
        // the changed bikes take the app back to its last page; settings show the time on the next visit
        openSettings(activity)
        assertTrue(text(activity, R.id.successMsgView).startsWith(activity.getString(R.string.last_sync)))
    }

    private fun importPage(activity: MainActivity, id: String) {
        activity.findViewById<EditText>(R.id.edittext)!!.setText(id)
        activity.findViewById<View>(R.id.fab)!!.performClick()
        idleUntil { true }
    }

    @Test
    fun importByIdRefusesShortAndUnknownIdsAndTakesAKnownOne() {
        storeFromElsewhere("known-id", "Fatbike")
        settings.enableSync = true
        val activity = launch()
        openSettings(activity)
        menu(activity, R.id.changeUserId)
        idleUntil("import page") { page(activity) is ImportFragment && activity.findViewById<View>(R.id.fab) != null }

        // A two-character id is refused with a toast; an unknown id and an id whose stored copy is
        // an empty list both end in the loading error, and none of them touches the three local
        // bikes.
        importPage(activity, "ab")
        assertEquals("Please enter a walid user id", ShadowToast.getTextOfLatestToast())
        importPage(activity, "unknown-id")
        idleUntil("error") { ShadowToast.getTextOfLatestToast() == "Error ocoured while loading data" }
        // close releases the unread response; resetting ShadowToast makes the wait below pass only
        // on a new toast, not on the one already shown.
        http.newCall(Request.Builder().url(server.baseUrl + "storage/v2/empty-id").put(RequestBody.create(MediaType.parse("application/json"), "[]")).build()).execute().close()
        ShadowToast.reset()
        importPage(activity, "empty-id")
        idleUntil("an empty copy is refused") { ShadowToast.getTextOfLatestToast() == "Error ocoured while loading data" }
        assertEquals(3, localBikes().size)

        // A known id replaces the local bikes with its copy, opens the start page and becomes the
        // sync user id.
        importPage(activity, "known-id")
        idleUntil("imported and start page") { page(activity) is StartPageFragment && localBikes().map { it.bike.name } == listOf("Fatbike") }
        assertEquals("known-id", settings.syncUserID)
    }

    @Test
    fun scannedQrCodeOpensImportWithTheId() {
        settings.enableSync = true
        val activity = launch()
        // every scan of a run opens the import page with its own id
        for ((contents, id) in listOf("https://bikes.example/scanned-id" to "scanned-id", "https://bikes.example/second-id" to "second-id", "plain-id-3" to "plain-id-3")) {
            openSettings(activity)
            menu(activity, R.id.camera)
            // The camera action starts the scanner for a result; the test hands back a scan result
            // in its place, and a link's last path part or a plain text becomes the id.
            val scanner = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intents.Scan.ACTION, scanner.intent.action)
            shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
            idleUntil("import page") { page(activity) is ImportFragment && activity.findViewById<View>(R.id.edittext) != null }
            assertEquals(id, text(activity, R.id.edittext))
        }
    }
}
