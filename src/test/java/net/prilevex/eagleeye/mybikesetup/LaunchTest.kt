/*
 * Checks a first start: the seeded bikes, setups, to-dos and nine inventory items are stored, the
 * drawer lists them, the title is the app name and the start page shows five tiles. It then
 * expands Bike1 in the drawer and checks the rows that appear.
 */
package net.prilevex.eagleeye.mybikesetup

import android.widget.GridView
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTestBase() {

    @Test
    fun firstStartSeedsDataAndShowsDrawerAndStartPage() {
        val activity = launch()
        // Before anything is expanded the drawer shows the three bikes, then Inventory and the
        // spring calculator.
        assertEquals(listOf("Bike1", "Bike2", "Bike3", "Inventory", "Spring calculator"), drawerTexts(activity))
        idleUntil("start page") { page(activity) is StartPageFragment }
        assertEquals(activity.getString(R.string.app_name), activity.title)
        val grid = activity.findViewById<GridView>(R.id.gridview)
        idleUntil("grid tiles") { grid.adapter.count == 5 }

        assertEquals(9, query { db.inventoryService._getAllItems() }.size)
        val bike1 = bikeAndSetups("Bike1")!!
        // Sorted, because the test does not check the stored order.
        assertEquals(listOf("General", "Setup 2", "Setup 3"), bike1.setups.map { it.name }.sorted())
        assertEquals(3, bike1.todos.size)

        clickDrawer(activity, "Bike1")
        val texts = drawerTexts(activity)
        assertEquals(listOf("Bike1"), texts.take(1))
        assertTrue(texts.containsAll(listOf("General", "Setup 2", "Setup 3", activity.getString(R.string.todo_title))))
        // Expanding Bike1 adds its three setups and the to-do row to the five rows, which gives 9.
        assertEquals(9, texts.size)
    }
}
