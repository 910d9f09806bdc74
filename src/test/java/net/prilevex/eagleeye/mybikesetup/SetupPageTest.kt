/*
 * Exercises the setup page, which shows one setup of a bike as three cards of header/value rows,
 * and checks every change against the database read back through bikeAndSetups. Helpers open a
 * setup through the drawer, read a card's ListView rows as header/value pairs and tell whether a
 * row is in edit mode. Edits come in three ways: the toolbar for all cards at once, a card's
 * floating buttons for that card, or a row's context menu for one row. Each test waits until both
 * the stored data and the views agree.
 */
package net.prilevex.eagleeye.mybikesetup

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupPageTest : AppTestBase() {

    /**
     * A setup's drawer entry shows only while its bike is expanded, so the bike is clicked only
     * when the setup is not yet listed; the wait covers the fragment, the title and at least one
     * laid-out row in card 1.
     */
    private fun openSetup(activity: MainActivity, bike: String, setup: String) {
        if (!drawerTexts(activity).contains(setup)) clickDrawer(activity, bike)
        clickDrawer(activity, setup)
        idleUntil("setup page $setup") { page(activity) is SetupFragment && activity.title == setup && rows(activity, 1).isNotEmpty() }
    }

    /**
     * Card numbers 1 to 3 map onto their view ids; any other n throws an index error.
     */
    private fun card(activity: MainActivity, n: Int): View =
        activity.findViewById<View>(listOf(R.id.cardView1, R.id.cardView2, R.id.cardView3)[n - 1])

    /**
     * Returns the ListView's current child views, that is the rows it has laid out, not every item
     * of its adapter.
     */
    private fun rows(activity: MainActivity, n: Int): List<View> {
        val list = card(activity, n).find<ListView>(R.id.forkSetupItemsList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun shown(activity: MainActivity, n: Int) = rows(activity, n).map {
        it.find<TextView>(R.id.header).text.toString() to it.find<TextView>(R.id.value).text.toString()
    }

    /**
     * A row counts as editing when its header spinner is visible.
     */
    private fun editing(row: View) = row.find<Spinner>(R.id.headerEdit).visibility == View.VISIBLE

    /**
     * Fails at the assertion when the toolbar does not offer the action, instead of performing an
     * action that is hidden.
     */
    private fun toolbarAction(activity: MainActivity, id: Int) {
        idleUntil { true }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue("toolbar offers the action", menu.findItem(id).isVisible)
        menu.performIdentifierAction(id, 0)
        idleUntil { true }
    }

    /**
     * Sends a complete Enter press, down then up, so listeners that react to the key see it; the
     * idle step lets the resulting save run.
     */
    private fun pressEnter(view: View) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        idleUntil { true }
    }

    /**
     * first throws when Bike1 has no setup of that name.
     */
    private fun storedFork(name: String) = bikeAndSetups("Bike1")!!.setups.first { it.name == name }.forkSetups

    @Test
    fun pageShowsTheSetupsCardsAndToolbarEditSavesAllCards() {
        val activity = launch()
        openSetup(activity, "Bike1", "General")
        val fork = activity.resources.getStringArray(R.array.fork_setupitems)
        // Card 1 shows the fork rows in stored order, not array order: the first row has header
        // fork_setupitems[6] and value 123, the second fork_setupitems[4] and 3.
        assertEquals(listOf(fork[6] to "123", fork[4] to "3", fork[5] to "5", fork[1] to "1", fork[2] to "0"), shown(activity, 1))
        assertEquals(3, shown(activity, 2).size)
        assertEquals(2, shown(activity, 3).size)
        (1..3).forEach { assertNotNull(card(activity, it).find<ImageView>(R.id.image1).drawable) }

        toolbarAction(activity, R.id.action_edit)
        // The toolbar edit action must put every row of all three cards into edit mode.
        idleUntil("all cards editing") { (1..3).all { n -> rows(activity, n).all(::editing) } }
        // Row 1 of card 1 and row 2 of card 3 are changed; approving must save both, found as
        // forkSetups[0] and miscSetups[1] of General.
        rows(activity, 1)[0].find<EditText>(R.id.valueEdit).setText("140")
        rows(activity, 3)[1].find<EditText>(R.id.valueEdit).setText("2.1")
        toolbarAction(activity, R.id.action_approve)
        idleUntil("saved") { storedFork("General")[0].value == "140" }
        assertEquals("2.1", bikeAndSetups("Bike1")!!.setups.first { it.name == "General" }.miscSetups[1].value)
        idleUntil("editing ends") { rows(activity, 1).none(::editing) }

        // Opening another setup and returning rebuilds the page, so the 140 shown afterwards comes
        // from the database.
        openSetup(activity, "Bike1", "Setup 2")
        openSetup(activity, "Bike1", "General")
        assertEquals(fork[6] to "140", shown(activity, 1)[0])
    }

    @Test
    fun cardEditAddsUserDefinedRowAndDropsBlankRows() {
        val activity = launch()
        openSetup(activity, "Bike1", "Setup 3")
        // The card's fab toggles edit mode for this card only: the first click starts editing, the
        // second click saves.
        val fab = card(activity, 1).find<View>(R.id.forkFab)
        fab.performClick()
        idleUntil("fork card editing") { rows(activity, 1).all(::editing) }
        assertTrue("other cards stay", rows(activity, 2).none(::editing))
        // Two add clicks grow the five fork rows of Setup 3 to seven; only the first new row,
        // index 5, gets filled in, so the second stays blank.
        card(activity, 1).find<View>(R.id.forkAddfab).performClick()
        card(activity, 1).find<View>(R.id.forkAddfab).performClick()
        idleUntil("two new rows") { rows(activity, 1).size == 7 }

        val row = rows(activity, 1)[5]
        val spinner = row.find<Spinner>(R.id.headerEdit)
        // The second-to-last spinner entry is the one that reveals the free-text type field.
        spinner.setSelection(spinner.adapter.count - 2)
        idleUntil("free text type") { row.find<EditText>(R.id.customType).visibility == View.VISIBLE }
        row.find<EditText>(R.id.customType).setText("Volume spacers")
        // Enter in the free-text field makes its text the spinner's selected item.
        pressEnter(row.find(R.id.customType))
        assertEquals("Volume spacers", spinner.selectedItem)
        row.find<EditText>(R.id.valueEdit).setText("2")
        fab.performClick()
        // Saving stores the five old rows plus the filled one, six in all; the blank row is
        // dropped from storage and from the list.
        idleUntil("saved") { storedFork("Setup 3").size == 6 }
        assertEquals(SetupItem("Volume spacers", "2"), storedFork("Setup 3")[5])
        idleUntil("blank row dropped") { rows(activity, 1).size == 6 && rows(activity, 1).none(::editing) }
    }

    @Test
    fun rowContextMenuEditsAndDeletesOneRow() {
        val activity = launch()
        openSetup(activity, "Bike1", "General")
        // The context menu's edit entry puts only the chosen row of card 2 into edit mode; Enter
        // in its value field then saves that row.
        contextMenu(rows(activity, 2)[0], activity.getString(R.string.menu_edit))
        val row = rows(activity, 2)[0]
        assertTrue(editing(row))
        assertFalse(editing(rows(activity, 2)[1]))
        row.find<EditText>(R.id.valueEdit).setText("450")
        pressEnter(row.find(R.id.valueEdit))
        idleUntil("row saved") { bikeAndSetups("Bike1")!!.setups.first { it.name == "General" }.shockSetups[0].value == "450" }

        // Deleting the second shock row leaves two stored and two shown rows of the three.
        contextMenu(rows(activity, 2)[1], activity.getString(R.string.menu_delete))
        idleUntil("row deleted") { bikeAndSetups("Bike1")!!.setups.first { it.name == "General" }.shockSetups.size == 2 }
        idleUntil { shown(activity, 2).size == 2 }
    }

    @Test
    fun renameAndDuplicateFromToolbar() {
        val activity = launch()
        openSetup(activity, "Bike1", "Setup 2")
        toolbarAction(activity, R.id.action_rename)
        // answerDialog returns the dialog, so the test can check that a blank name keeps it open.
        assertTrue("blank keeps dialog open", answerDialog(" ").isShowing)
        answerDialog("Wet")
        idleUntil("renamed") { bikeAndSetups("Bike1")!!.setups.any { it.name == "Wet" } && drawerTexts(activity).contains("Wet") }

        toolbarAction(activity, R.id.action_duplicate)
        answerDialog("Wet copy")
        // Duplicating stores a copy under the new name with equal fork rows and opens it; the
        // page's SETUP_ID argument must be the copy's id.
        idleUntil("copy stored and opened") { bikeAndSetups("Bike1")!!.setups.any { it.name == "Wet copy" } && activity.title == "Wet copy" }
        val copy = bikeAndSetups("Bike1")!!.setups.first { it.name == "Wet copy" }
        val original = bikeAndSetups("Bike1")!!.setups.first { it.name == "Wet" }
        assertEquals(original.forkSetups, copy.forkSetups)
        assertEquals(copy.id, page(activity)!!.requireArguments().getInt(SetupFragment.SETUP_ID))
        // Edit and approve on General must leave General as the title.
        openSetup(activity, "Bike1", "General")
        toolbarAction(activity, R.id.action_edit)
        toolbarAction(activity, R.id.action_approve)
        idleUntil { true }
        assertEquals("General", activity.title)
    }

    @Test
    fun deleteSetupFromToolbarAndFromDrawer() {
        val activity = launch()
        // Visiting Setup 2, General and Setup 3 in this order builds the page history; deleting
        // Setup 3 must return to General, the page before it.
        openSetup(activity, "Bike1", "Setup 2")
        openSetup(activity, "Bike1", "General")
        openSetup(activity, "Bike1", "Setup 3")
        toolbarAction(activity, R.id.action_delete_element)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("setup 3 gone and back on the page before it") {
            bikeAndSetups("Bike1")!!.setups.none { it.name == "Setup 3" } && !drawerTexts(activity).contains("Setup 3") && activity.title == "General"
        }

        openSetup(activity, "Bike1", "Setup 2")
        // The drawer row's context menu deletes the setup of that row after the same confirmation;
        // the app again lands on General, still a setup page.
        contextMenu(drawerRow(activity, "Setup 2"), activity.getString(R.string.menu_delete_setup))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("setup 2 gone and back on the page before it") {
            bikeAndSetups("Bike1")!!.setups.none { it.name == "Setup 2" } && !drawerTexts(activity).contains("Setup 2") && activity.title == "General"
        }
        assertTrue(page(activity) is SetupFragment)
    }

    @Test
    fun addSetupFromBikeAndFromSetupRow() {
        val activity = launch()
        // A bike's context menu adds the setup after that bike's existing Basic and opens it.
        contextMenu(drawerRow(activity, "Bike2"), activity.getString(R.string.menu_add_setup))
        answerDialog("Race")
        idleUntil("stored and opened") { bikeAndSetups("Bike2")!!.setups.map { it.name } == listOf("Basic", "Race") && activity.title == "Race" }
        clickDrawer(activity, "Bike1")
        // Adding from a setup row adds to that row's bike, so Park is stored under Bike1 and
        // listed between Bike1 and Bike2 in the drawer.
        contextMenu(drawerRow(activity, "Setup 2"), activity.getString(R.string.menu_add_setup))
        answerDialog("Park")
        idleUntil("stored under Bike1 and listed") { bikeAndSetups("Bike1")!!.setups.any { it.name == "Park" } && drawerTexts(activity).contains("Park") }
        val texts = drawerTexts(activity)
        assertTrue(texts.indexOf("Park") in texts.indexOf("Bike1")..texts.indexOf("Bike2"))
    }
}
