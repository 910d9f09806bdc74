package net.prilevex.eagleeye.mybikesetup

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import net.prilevex.eagleeye.mybikesetup.model.MainPageModel
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.model.adapter.MainMenuListAdapter
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.BikeMenuEntry
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService
import net.prilevex.eagleeye.mybikesetup.services.SettingsService
import net.prilevex.eagleeye.mybikesetup.services.SyncService
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Starts MainActivity on a fresh install and drives it as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var app: Application
    var controller: ActivityController<MainActivity>? = null

    @Before
    fun freshInstall() {
        app = RuntimeEnvironment.getApplication()
        // the app keeps both as process-wide singletons; a new test is a new install
        DatabaseService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SyncService::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        SettingsService.setInstance(SettingsService(app))
    }

    val db get() = DatabaseService.getDatabase(app)
    val settings get() = SettingsService.getInstance(app)

    /** Runs a synchronous DAO call off the main thread, as Room demands. */
    fun <T> query(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    fun idleUntil(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Waits until the first start's seeding (3 bikes, 4 setups, 3 to-dos, 9 items) is done, starts MainActivity and waits for its drawer. */
    fun launch(intent: Intent? = null, firstStart: Boolean = true): MainActivity {
        if (firstStart) idleUntil("seeded database") {
            query { db.bikesService._getAllBikeAndSetups() }.let { bikes -> bikes.size >= 3 && bikes.sumOf { it.setups.size } >= 4 && bikes.sumOf { it.todos.size } >= 3 } &&
                    query { db.inventoryService._getAllItems() }.size >= 9
        }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller!!.get()
        idleUntil("drawer with the stored bikes") {
            drawer(activity).entries.filterIsInstance<BikeMenuEntry>().map { it.bike.bike to it.bike.setups } ==
                    query { db.bikesService._getAllBikeAndSetups() }.map { it.bike to it.setups }
        }
        return activity
    }

    /** The page shown in the content container. */
    fun page(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.mainpageContent)

    fun model(activity: MainActivity) = ViewModelProviders.of(activity).get(MainPageModel::class.java)

    fun drawer(activity: MainActivity) = activity.findViewById<ListView>(R.id.menuList).adapter as MainMenuListAdapter

    fun drawerTexts(activity: MainActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.menuList)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.text).text.toString() }
    }

    fun clickDrawer(activity: MainActivity, text: String, position: Int = drawerTexts(activity).indexOf(text)) {
        val list = activity.findViewById<ListView>(R.id.menuList)
        assert(position >= 0) { "$text not in drawer ${drawerTexts(activity)}" }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idleUntil { true }
    }

    /** Taps a setup or the to-do row of a bike in the drawer, expanding the bike first if needed. */
    fun openFromDrawer(activity: MainActivity, bike: String, row: String) {
        if (!(drawer(activity).entries.first { it.getName() == bike } as BikeMenuEntry).expand) clickDrawer(activity, bike)
        val texts = drawerTexts(activity)
        clickDrawer(activity, row, (texts.indexOf(bike) + 1 until texts.size).first { texts[it] == row })
    }

    /** Leaves the app and starts it again, as after a reboot of the activity. */
    fun restart(intent: Intent? = null): MainActivity {
        controller?.pause()?.stop()?.destroy()
        return launch(intent, firstStart = false)
    }

    fun bikeAndSetups(name: String): BikeAndSetups? = query { db.bikesService._getAllBikeAndSetups() }.firstOrNull { it.bike.name == name }

    /** Long-presses a row as a user would and picks an entry of the context menu that opens. */
    fun contextMenu(row: View, title: String) {
        assert(row.parent.showContextMenuForChild(row)) { "no context menu" }
        val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val list = menu.listView
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(null, position, position.toLong())
        idleUntil { true }
    }

    /** The drawer's row showing the text, laid out as on screen. */
    fun drawerRow(activity: MainActivity, text: String): View {
        val list = activity.findViewById<ListView>(R.id.menuList)
        idleUntil("drawer row $text in ${drawerTexts(activity)}, ${list.childCount} shown from ${list.firstVisiblePosition}") {
            list.getChildAt(drawerTexts(activity).indexOf(text) - list.firstVisiblePosition) != null
        }
        return list.getChildAt(drawerTexts(activity).indexOf(text) - list.firstVisiblePosition)
    }

    /** Types into a dialog's input field and presses OK. */
    fun answerDialog(text: String): AlertDialog {
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.edit)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        return dialog
    }

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun <T : View> View.find(id: Int): T = findViewById(id)
}
