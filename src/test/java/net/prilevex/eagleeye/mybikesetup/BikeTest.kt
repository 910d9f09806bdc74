/*
 * UI tests for bikes, each starting from AppTestBase's fresh install with its seeded bikes Bike1
 * to Bike3. They add a bike through the bottom navigation, rename and delete one through the
 * context menu of its drawer row, and open pages from the start page tiles. Each test acts through
 * dialogs, the drawer and the grid, then checks the stored rows through query together with what
 * the drawer, the page and the title show.
 */
package net.prilevex.eagleeye.mybikesetup

import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryMainFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SpringCalculatorFragment
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import net.prilevex.eagleeye.mybikesetup.fragments.ToDoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BikeTest : AppTestBase() {

    @Test
    fun addBikeStoresItWithGeneralSetupAndOpensIt() {
        val activity = launch()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_newbike
        idleUntil { true }
        // A name made only of spaces is refused: the dialog stays open and the count stays at the
        // three seeded bikes.
        val blank = answerDialog("  ")
        assertTrue("a blank name keeps the dialog open", blank.isShowing)
        assertEquals(3, query { db.bikesService._getAllBikes() }.size)

        assertFalse(answerDialog("Enduro").isShowing)
        // Polled, because the drawer and the stored setup can show up only after the dialog has
        // closed.
        idleUntil("new bike with its setup in drawer") { drawerTexts(activity).contains("Enduro") && bikeAndSetups("Enduro")?.setups?.size == 1 }
        assertEquals(listOf("General"), bikeAndSetups("Enduro")!!.setups.map { it.name })
        idleUntil("its setup page") { page(activity) is SetupFragment && activity.title == "General" }
        // The page shown must be the new bike's own General setup, matched by the SETUP_ID
        // argument.
        assertEquals(bikeAndSetups("Enduro")!!.setups[0].id, page(activity)!!.requireArguments().getInt(SetupFragment.SETUP_ID))
    }

    @Test
    fun renameBikeRefusesEmptyNameAndStoresNewOne() {
        val activity = launch()
        // Long-presses Bike2's drawer row and picks the edit entry.
        contextMenu(drawerRow(activity, "Bike2"), activity.getString(R.string.menu_edit))
        // An empty name keeps the dialog open.
        assertTrue(answerDialog("").isShowing)
        assertFalse(answerDialog("Trail bike").isShowing)
        // The first three drawer rows are the bikes, so the renamed bike keeps Bike2's place.
        idleUntil("renamed in drawer") { drawerTexts(activity).take(3) == listOf("Bike1", "Trail bike", "Bike3") }
        assertNull(bikeAndSetups("Bike2"))
    }

    @Test
    fun deleteBikeRemovesItsSetupsTodosAndBackstackEntries() {
        val activity = launch()
        // Expands Bike1 and opens Setup 2, so a SetupBackstrackEntry for Bike1 is on the back
        // stack before the delete.
        clickDrawer(activity, "Bike1")
        clickDrawer(activity, "Setup 2")
        idleUntil("setup page") { activity.title == "Setup 2" }
        // The bike is read before the delete, because its id is needed after its row is gone.
        val bike1 = bikeAndSetups("Bike1")!!.bike
        contextMenu(drawerRow(activity, "Bike1"), activity.getString(R.string.menu_delete))
        // Confirms the delete question.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("bike gone") { bikeAndSetups("Bike1") == null && !drawerTexts(activity).contains("Bike1") }
        assertTrue(query { db.bikesService.getSetupsOfBike(bike1.id!!) }.isEmpty())
        assertTrue(query { db.bikesService._getTodos(bike1.id!!) }.isEmpty())
        idleUntil("start page") { page(activity) is StartPageFragment }
        // No back stack entry of the deleted bike may remain.
        assertTrue(model(activity).backstackList.none { it is SetupBackstrackEntry && it.bike.id == bike1.id })
    }

    @Test
    fun startPageTilesOpenFirstSetupTodosInventoryAndCalculator() {
        val activity = launch()
        // Maps each start page tile's text to the page it must open; Bike1 leads to a setup page
        // and Bike3 to the to-do list.
        val expected = mapOf("Bike1" to SetupFragment::class.java, "Bike3" to ToDoFragment::class.java,
            "Inventory" to InventoryMainFragment::class.java, "Spring calculator" to SpringCalculatorFragment::class.java)
        for ((tile, page) in expected) {
            // Tapping the drawer header image returns to the start page before each tile.
            activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.mainMenuImage).performClick()
            idleUntil("start page") { page(activity) is StartPageFragment }
            val grid = activity.findViewById<GridView>(R.id.gridview)
            // The start page shows five tiles.
            idleUntil("tiles") { grid.adapter.count == 5 }
            // Finds the tile's position by its text.
            val position = (0 until grid.adapter.count).first { grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.text).text == tile }
            grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
            idleUntil("$tile opens ${page.simpleName}") { page.isInstance(page(activity)) }
            // Bike1's tile opens the first of its stored setups.
            if (tile == "Bike1") assertEquals("its first setup", bikeAndSetups("Bike1")!!.setups[0].name, activity.title)
        }
    }
}
