/*
 * Robolectric tests of the inventory. They cover the expandable list grouped by category, the
 * editor reached from the speed dial, a row or a context menu, barcode scans answered by a local
 * shop stub, an upgrade of the database file from version 5, and the shop links. Each test starts
 * on AppTestBase's fresh install with nine seeded items, drives the UI, and reads the stored items
 * back through items(). Tests that need a shop set the shop.url system property before launch;
 * stopShop stops the stub and clears the property after each test.
 */
package net.prilevex.eagleeye.mybikesetup

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.client.android.Intents
import com.sun.net.httpserver.HttpExchange
import io.github.yavski.fabspeeddial.FabSpeedDial
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CountDownLatch
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryEditFragment
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryMainFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SpringCalculatorFragment
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService
import net.prilevex.eagleeye.mybikesetup.stubs.LoopbackServer
import net.prilevex.eagleeye.mybikesetup.stubs.ShopServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InventoryTest : AppTestBase() {
    /**
     * The shop stub that withShopOnInventory starts; null in tests that need no shop.
     */
    private var shop: ShopServer? = null

    @After
    fun stopShop() {
        // Stops the stub only if this test started one; clearing shop.url keeps the next test from
        // seeing this test's address.
        shop?.stop()
        System.clearProperty("shop.url")
    }

    private fun openInventory(activity: MainActivity): ExpandableListView {
        clickDrawer(activity, "Inventory")
        // A null adapter counts as 0 groups, so this waits for the page and for a loaded list with
        // at least one group.
        idleUntil("inventory list") { page(activity) is InventoryMainFragment && list(activity)?.expandableListAdapter?.groupCount ?: 0 > 0 }
        return list(activity)!!
    }

    private fun list(activity: MainActivity) = activity.findViewById<ExpandableListView>(R.id.list)

    /** The list's groups; none while its adapter waits for the reloaded items. */
    private fun groups(list: ExpandableListView?) = list?.expandableListAdapter?.let { adapter -> (0 until adapter.groupCount).map { adapter.getGroup(it) as String } } ?: listOf()

    /** The laid-out row of a group (child = -1) or of a child. */
    private fun row(list: ExpandableListView, group: Int, child: Int = -1): View {
        // A negative child index selects the group row itself. The packed position is turned into
        // a flat list position, and subtracting the first visible position gives the index among
        // laid-out children: flat position 5 with row 4 at the top is child 1.
        val packed = if (child < 0) ExpandableListView.getPackedPositionForGroup(group) else ExpandableListView.getPackedPositionForChild(group, child)
        // Rows scrolled out of view are not laid out, so getChildAt returns null until the row is
        // on screen.
        idleUntil("row $group/$child") { list.getChildAt(list.getFlatListPosition(packed) - list.firstVisiblePosition) != null }
        return list.getChildAt(list.getFlatListPosition(packed) - list.firstVisiblePosition)
    }

    private fun speedDial(activity: MainActivity, id: Int, title: Int) {
        // Opens the speed dial through its button, its child 1, then clicks the entry in the menu
        // at child 0 whose text is the given string resource.
        val dial = activity.findViewById<FabSpeedDial>(id)
        (dial.getChildAt(1) as FloatingActionButton).performClick()
        val items = dial.getChildAt(0) as LinearLayout
        (0 until items.childCount).map { items.getChildAt(it) as Button }.first { it.text == activity.getString(title) }.performClick()
        idleUntil { true }
    }

    /**
     * Null while any other page is shown.
     */
    private fun editor(activity: MainActivity) = page(activity) as? InventoryEditFragment

    private fun field(activity: MainActivity, id: Int) = activity.findViewById<EditText>(id).text.toString()

    /**
     * items() is read through query, which runs the DAO call off the main thread.
     */
    private fun items() = query { db.inventoryService._getAllItems() }

    @Test
    fun listGroupsByCategoryAndKeepsExpansionAcrossAVisit() {
        val activity = launch()
        val list = openInventory(activity)
        // Groups follow the seeded categories in this order.
        assertEquals(listOf("Brakes", "Tire", "Grip"), groups(list))
        list.expandGroup(0)
        list.expandGroup(1)
        // Scrolls to flat position 4, so the test can check later that the scroll position comes
        // back.
        list.setSelection(4)
        idleUntil("scrolled") { list.firstVisiblePosition == 4 }
        // The first child of the Tire group, group 1.
        val child = row(list, 1, 0)
        assertEquals("Hans Dampf", child.find<TextView>(R.id.topTitle).text)
        assertEquals("Schwalbe", child.find<TextView>(R.id.lowerText).text)
        assertEquals(5f, child.find<RatingBar>(R.id.ratingBar).rating)
        // Opens the item as a tap on the row would.
        list.performItemClick(child, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0)
        idleUntil("item opened") { editor(activity) != null && field(activity, R.id.modelNameField) == "Hans Dampf" }
        activity.onBackPressed()
        // After going back the list is rebuilt, so the test waits for a new adapter with group 1
        // expanded.
        idleUntil("list again with both groups expanded") { page(activity) is InventoryMainFragment && list(activity)?.expandableListAdapter != null && list(activity)!!.isGroupExpanded(1) }
        // Group 0 is restored as expanded and group 2, never expanded, stays collapsed.
        assertTrue(list(activity)!!.isGroupExpanded(0) && !list(activity)!!.isGroupExpanded(2))
        idleUntil("scroll position kept") { list(activity)!!.firstVisiblePosition == 4 }
    }

    @Test
    fun leavingBeforeTheListLoadsKeepsTheEarlierExpansion() {
        val activity = launch()
        // Only group 2 is expanded when the list is left.
        openInventory(activity).expandGroup(2)
        clickDrawer(activity, "Spring calculator")
        // back to the list and away again before the main thread could deliver the reloaded items
        activity.onBackPressed()
        // Runs the back navigation at once, without idling the main looper, so the reloaded items
        // are not yet delivered.
        activity.supportFragmentManager.executePendingTransactions()
        // The list is shown but still has no adapter, since its items have not arrived.
        assertTrue(page(activity) is InventoryMainFragment && list(activity)!!.expandableListAdapter == null)
        // Leaves again while the list is still empty.
        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        idleUntil("left") { page(activity) !is InventoryMainFragment }
        // On the next visit group 2 must still be expanded, so the short visit with an empty list
        // did not clear the expansion.
        idleUntil("expansion kept") { openInventory(activity).isGroupExpanded(2) }
    }

    @Test
    fun newItemIsStoredUnderItsCategoryAndShortNamesAreRefused() {
        val activity = launch()
        openInventory(activity)
        // Opens the editor for a new item through the speed dial's new entry.
        speedDial(activity, R.id.fabSd, R.string.inventory_new)
        // A new item starts with a rating of 5.
        idleUntil("empty editor") { editor(activity) != null && activity.findViewById<RatingBar>(R.id.ratingBar)?.rating == 5f }
        // The manufacturer field offers four suggestions and starts empty.
        idleUntil("suggestions") { activity.findViewById<AutoCompleteTextView>(R.id.manufacturerNameField).adapter?.count == 4 }
        assertEquals("", field(activity, R.id.manufacturerNameField))

        // A one-letter manufacturer is refused: an info dialog shows and the count stays at nine.
        activity.findViewById<EditText>(R.id.manufacturerNameField).setText("F")
        activity.findViewById<EditText>(R.id.modelNameField).setText("Fox 36")
        activity.findViewById<View>(R.id.saveFab).performClick()
        idleUntil { true }
        assertEquals(activity.getString(R.string.dialog_info_title), latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        latestDialog().dismiss()
        assertEquals(9, items().size)

        activity.findViewById<EditText>(R.id.manufacturerNameField).setText("Fox")
        activity.findViewById<EditText>(R.id.categoryNameField).setText("Fork")
        activity.findViewById<EditText>(R.id.amountField).setText("2")
        // A rating of 3.5 on the bar is stored as 35, as the expected item below shows.
        activity.findViewById<RatingBar>(R.id.ratingBar).rating = 3.5f
        activity.findViewById<View>(R.id.saveFab).performClick()
        idleUntil("stored and back to the list") { items().any { it.model == "Fox 36" } && page(activity) is InventoryMainFragment }
        // The expected item takes the stored id, because the id is assigned on insert.
        assertEquals(InventoryItem(items().first { it.model == "Fox 36" }.id, "Fox", "Fork", "Fox 36", 35, amount = 2), items().first { it.model == "Fox 36" })
        idleUntil("its group") { groups(list(activity)).contains("Fork") }
    }

    @Test
    fun itemContextMenuEditsDuplicatesAndDeletes() {
        val activity = launch()
        // Sets item 9's amount to 3 before the list opens, so the editor has to show the stored
        // amount.
        query { db.inventoryService._update(items().single { it.id == 9 }.copy(amount = 3)) }
        var list = openInventory(activity)
        list.expandGroup(2)
        // Group 2 is Grip; its first child is item 9.
        contextMenu(row(list, 2, 0), activity.getString(R.string.menu_edit))
        idleUntil("editor with its fields") { editor(activity) != null && field(activity, R.id.modelNameField) == "Yellow" && field(activity, R.id.categoryNameField) == "Grip" && field(activity, R.id.amountField) == "3" }
        activity.findViewById<EditText>(R.id.modelNameField).setText("Yellow Lock-on")
        activity.findViewById<View>(R.id.saveFab).performClick()
        idleUntil("updated") { items().single { it.id == 9 }.model == "Yellow Lock-on" && page(activity) is InventoryMainFragment }
        // Still nine items with amount 3: the save updated item 9 and added none.
        assertEquals(listOf(9, 3), listOf(items().size, items().single { it.id == 9 }.amount))

        // The page is rebuilt after returning, so the list view is looked up again.
        list = list(activity)!!
        idleUntil { list.expandableListAdapter?.groupCount == 3 }
        list.expandGroup(2)
        contextMenu(row(list, 2, 0), activity.getString(R.string.inventory_menu_duplicate))
        // Duplicating adds a second item with the same model.
        idleUntil("copy") { items().count { it.model == "Yellow Lock-on" } == 2 }

        list = list(activity)!!
        // Waits until the reloaded list shows both copies under Grip.
        idleUntil { list.expandableListAdapter?.getChildrenCount(2) == 2 }
        contextMenu(row(list, 2, 0), activity.getString(R.string.menu_delete))
        // Confirms the delete question; one copy must remain.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("deleted") { items().count { it.model == "Yellow Lock-on" } == 1 }
    }

    @Test
    fun deleteGroupRemovesEveryItemOfTheCategory() {
        val activity = launch()
        val list = openInventory(activity)
        // Long-presses group row 0, Brakes, and deletes the whole group.
        contextMenu(row(list, 0), activity.getString(R.string.menu_delete))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("brakes gone") { items().none { it.category == "Brakes" } }
        // Sorted, because the order of stored items is not checked: three Tire items and one Grip
        // item remain.
        assertEquals(listOf("Tire", "Tire", "Tire", "Grip"), items().map { it.category }.sortedDescending())
        // Reopening the list shows only the remaining categories.
        assertEquals(listOf("Tire", "Grip"), groups(openInventory(activity)))
    }

    private fun withShopOnInventory(): MainActivity {
        // Starts the stub and sets shop.url to its address before launch.
        shop = ShopServer().apply { start() }
        System.setProperty("shop.url", shop!!.url)
        return launch().also { openInventory(it) }
    }

    private fun scan(activity: MainActivity, contents: String?) {
        speedDial(activity, R.id.fabSd, R.string.inventory_scan)
        // The scan entry must start the ZXing scan activity for a result.
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scanner.intent.action)
        // Answers the scan with RESULT_OK and the scanned text in the result extra.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        idleUntil { true }
    }

    @Test
    fun barcodeHitOpensPrefilledEditorWhichSavesANewItem() {
        val activity = withShopOnInventory()
        scan(activity, "4550170446543")
        // A hit opens the editor with manufacturer and model filled in; the category is typed by
        // hand before saving.
        idleUntil("prefilled editor") { editor(activity) != null && field(activity, R.id.modelNameField) == "XT M8100 Cassette 10-51" }
        assertEquals("Shimano", field(activity, R.id.manufacturerNameField))
        activity.findViewById<EditText>(R.id.categoryNameField).setText("Drivetrain")
        activity.findViewById<View>(R.id.saveFab).performClick()
        idleUntil("stored") { items().any { it.ean == "4550170446543" } }
        val stored = items().single { it.ean == "4550170446543" }
        assertEquals(listOf("Shimano", "XT M8100 Cassette 10-51", "Drivetrain", "50"), listOf(stored.manufacturer, stored.model, stored.category, stored.status.toString()))
        // Only the path is checked, because the stub's host and port change from run to run.
        assertTrue(stored.imageUrl.endsWith("/images/xt-m8100.png"))
    }

    @Test
    fun barcodeWithoutHitErrorOrContentShowsDialogOrNothing() {
        val activity = withShopOnInventory()
        // An empty scan result shows no dialog at all.
        scan(activity, "")
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())

        // A code with no hit leads to the no-result dialog.
        scan(activity, "0000000000000")
        idleUntil("no result dialog") { org.robolectric.shadows.ShadowDialog.getLatestDialog() != null }
        assertEquals(activity.getString(R.string.inventory_no_result_title), latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        // With the stub stopped the request fails, the error dialog shows and nothing is stored.
        shop!!.stop()
        scan(activity, "4550170446543")
        idleUntil("error dialog") { latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text == activity.getString(R.string.error_dialog_title) }
        assertEquals(9, items().size)
    }

    @Test
    fun barcodeHitsLackingAPictureAreSkipped() {
        val activity = withShopOnInventory()
        // The editor has to show the hit that has a picture.
        scan(activity, "4055149112345")
        idleUntil("editor for the hit with a picture") { editor(activity) != null && field(activity, R.id.modelNameField) == "MT5 Pads 8.1" }
    }

    @Test
    fun leavingWhileTheShopIsSearchedDropsTheSearch() {
        // Held at 1 while the stub's handler waits on it.
        val held = CountDownLatch(1)
        // holds the search until the page is left, then ends it without an answer
        val slowShop = object : LoopbackServer(0, "/main.php") {
            // The address the stub is reached at, with the path it serves.
            val url get() = "$address/main.php?method=m_ajax"
            // Blocks each request until the latch is counted down.
            override fun handle(exchange: HttpExchange) { held.await() }
        }
        slowShop.start()
        System.setProperty("shop.url", slowShop.url)
        val activity = launch().also { openInventory(it) }
        val crashes = mutableListOf<Throwable>()
        // RxJava errors that reach no subscriber go to this handler; collecting them makes a late
        // error show up in crashes.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            scan(activity, "4550170446543")
            // Leaves the inventory while the search is still held.
            clickDrawer(activity, "Spring calculator")
            // Releases the held request once the page is left.
            held.countDown()
            // Idles the main looper and sleeps for at least two seconds in all, so late callbacks
            // have time to run.
            repeat(100) { idleUntil { true }; Thread.sleep(20) }
        } finally {
            // Counts down again in finally, so the stub's thread is not left blocked if a step
            // above throws; counting down a latch already at zero has no effect.
            held.countDown()
            // Restores RxJava's default error handling for later tests.
            RxJavaPlugins.reset()
            slowShop.stop()
        }
        // No error may have reached RxJava's handler, and the calculator page stays shown.
        assertEquals(listOf<Throwable>(), crashes)
        assertTrue(page(activity) is SpringCalculatorFragment)
    }

    @Test
    fun upgradeFromVersion5KeepsTheUsersChangesToTheFirstItems() {
        launch()
        // The user's own change to item 2, which the upgrade has to keep.
        query { db.inventoryService._update(items().single { it.id == 2 }.copy(model = "Hans Dampf Evo")) }
        controller!!.pause().stop().destroy()
        // Closes the database so the raw file can be altered below.
        db.close()
        // the file as version 5 left it, without the amount and comment columns
        SQLiteDatabase.openDatabase(app.getDatabasePath("bikes_db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("ALTER TABLE InventoryItem DROP COLUMN amount")
            it.execSQL("ALTER TABLE InventoryItem DROP COLUMN comment")
            // Sets SQLite's user_version to 5, so Room's next open runs the upgrade from version
            // 5.
            it.version = 5
        }
        // Clears the singleton, so the next getDatabase opens the altered file anew.
        DatabaseService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // opened here first, so the upgrade runs on this test's file
        assertEquals(9, items().size)
        launch(firstStart = false)
        // Checks repeatedly for about a second, so a change written back after launch would be
        // caught.
        repeat(50) {
            assertEquals("Hans Dampf Evo", items().single { it.id == 2 }.model)
            Thread.sleep(20)
        }
    }

    @Test
    fun shopLinksOpenTheBrowserWithTheItemsSearch() {
        val activity = launch()
        val list = openInventory(activity)
        list.expandGroup(1)
        // Opens Hans Dampf, a Schwalbe tire, in the editor.
        list.performItemClick(row(list, 1, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0)
        idleUntil("item opened") { editor(activity) != null && field(activity, R.id.modelNameField) == "Hans Dampf" }
        // The shop button is hidden but still holds its menu entries, which the loop below opens
        // directly.
        assertEquals("hidden as the first commit wrote it", View.GONE, activity.findViewById<View>(R.id.shopButton).visibility)
        // Each shop's search URL starts with model and manufacturer joined by a space: "Hans
        // Dampf" and "Schwalbe" give Hans%20Dampf%20Schwalbe.
        val expected = mapOf(
            "Amazon" to "https://www.amazon.de/s?k=Hans%20Dampf%20Schwalbe&",
            "bike-components" to "https://www.bike-components.de/de/s/?keywords=Hans%20Dampf%20Schwalbe",
            "Bike24" to "https://www.bike24.de/suche?searchTerm=Hans%20Dampf%20Schwalbe",
            "Chain Reaction Cycles" to "https://www.chainreactioncycles.com/de/de/s?q=Hans%20Dampf%20Schwalbe&cat=direct",
            "HiBike" to "https://www.hibike.de/finde-produkte-marken-und-mehr-mg-1--1?query=Hans%20Dampf%20Schwalbe")
        val dial = activity.findViewById<FabSpeedDial>(R.id.shopButton)
        for ((shopName, url) in expected) {
            dial.openMenu()
            val items = dial.getChildAt(0) as LinearLayout
            (0 until items.childCount).map { items.getChildAt(it) as Button }.first { it.text == shopName }.performClick()
            // Each entry must start an ACTION_VIEW intent; only the start of the URL is compared.
            val browser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertTrue("$shopName: ${browser.dataString}", browser.dataString!!.startsWith(url))
        }
    }
}
