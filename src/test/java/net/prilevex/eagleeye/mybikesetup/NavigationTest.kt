/*
 * Navigation tests of MainActivity. They cover the app's own back stack and the exit question at
 * its end, the settings that skip that question or force the start page, the page reopened on the
 * next start with its drawer row marked, dynamic shortcuts for opened pages, and the update
 * notice. Each test builds its state through the drawer or the settings before the activity
 * starts, then restarts through AppTestBase.restart where it must. Dialogs are told apart by
 * identity through ShadowDialog's latest dialog.
 */
package net.prilevex.eagleeye.mybikesetup

import android.content.Context
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryMainFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SpringCalculatorFragment
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import net.prilevex.eagleeye.mybikesetup.fragments.ToDoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class NavigationTest : AppTestBase() {

    /** The drawer rows marked as the page shown. */
    private fun marked(activity: MainActivity) =
        drawerTexts(activity).filterIndexed { i, _ -> drawer(activity).getItem(i) == drawer(activity).selectedObject }

    @Test
    fun backWalksOwnBackstackThenAsksBeforeLeaving() {
        // Builds the back stack start page, inventory, spring calculator.
        val activity = launch()
        idleUntil("start page") { page(activity) is StartPageFragment }
        clickDrawer(activity, "Inventory")
        clickDrawer(activity, "Spring calculator")
        idleUntil { page(activity) is SpringCalculatorFragment }

        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        // the drawer slides shut as it is drawn
        idleUntil("an open drawer is closed first") { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        // The first back press only closed the drawer; the page stays.
        assertTrue(page(activity) is SpringCalculatorFragment)

        activity.onBackPressed()
        idleUntil("inventory again") { page(activity) is InventoryMainFragment }
        activity.onBackPressed()
        idleUntil("start page again") { page(activity) is StartPageFragment }

        // With only the start page left, back asks before leaving.
        activity.onBackPressed()
        idleUntil { true }
        val ask = latestDialog()
        assertEquals(activity.getString(R.string.dialog_exit_app_msg), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // Declining keeps the activity.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { true }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        idleUntil { true }
        // Each back press at the end opens a new dialog.
        assertNotSame(ask, latestDialog())
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noExitDialogSettingLeavesWithoutAsking() {
        // Set before launch, so the start reads it.
        settings.enableNoExitDialog = true
        val activity = launch()
        idleUntil("start page") { page(activity) is StartPageFragment }
        val before = ShadowDialog.getLatestDialog()
        activity.onBackPressed()
        idleUntil { true }
        // No new dialog has appeared.
        assertSame(before, ShadowDialog.getLatestDialog())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nextStartReopensLastPageWithItsDrawerEntryMarked() {
        var activity = launch()
        openFromDrawer(activity, "Bike1", "Setup 2")
        idleUntil { activity.title == "Setup 2" }
        // The next start reopens Setup 2, and exactly that drawer row is marked.
        activity = restart()
        idleUntil("setup 2 again") { page(activity) is SetupFragment && activity.title == "Setup 2" }
        assertEquals(listOf("Setup 2"), marked(activity))

        openFromDrawer(activity, "Bike1", activity.getString(R.string.todo_title))
        idleUntil { page(activity) is ToDoFragment }
        activity = restart()
        idleUntil("to-do list again") { page(activity) is ToDoFragment && activity.title == activity.getString(R.string.todos_title) }
        assertEquals(listOf(activity.getString(R.string.todo_title)), marked(activity))

        // Inventory and the spring calculator are reopened as well.
        for ((entry, page) in listOf("Inventory" to InventoryMainFragment::class.java, "Spring calculator" to SpringCalculatorFragment::class.java)) {
            clickDrawer(activity, entry)
            activity = restart()
            idleUntil("$entry again") { page.isInstance(page(activity)) }
            assertEquals(listOf(entry), marked(activity))
        }

        // With this setting the start page wins over the last page.
        settings.enableStartOnMainpage = true
        activity = restart()
        idleUntil("start page instead") { page(activity) is StartPageFragment }
    }

    @Test
    fun openedPagesBecomeShortcutsThatReopenThem() {
        val activity = launch()
        // Opens four pages across three bikes, Bike1 twice.
        for ((bike, row) in listOf("Bike1" to "Setup 3", "Bike2" to "Basic", "Bike1" to "General", "Bike3" to activity.getString(R.string.todo_title))) {
            openFromDrawer(activity, bike, row)
            idleUntil("$row of $bike") { page(activity) != null && page(activity)!!.isResumed }
        }
        idleUntil { page(activity) is ToDoFragment }
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        // One shortcut per bike, most recent first: Bike3 was opened last, then Bike1 through
        // General, then Bike2.
        assertEquals(listOf("Bike3", "Bike1", "Bike2"), shortcuts.sortedBy { it.rank }.map { it.shortLabel.toString() })
        // Bike1's shortcut names its latest page, General, not the earlier Setup 3.
        assertEquals("Bike1 - General", shortcuts.first { it.shortLabel == "Bike1" }.longLabel)

        val setupShortcut = shortcuts.first { it.shortLabel == "Bike1" }.intent!!
        // Restarting with that shortcut's intent opens its setup.
        val reopened = restart(setupShortcut)
        idleUntil("setup from shortcut") { page(reopened) is SetupFragment && reopened.title == "General" }
    }

    @Test
    fun updateNoticeShowsOnceAfterUpgradeAndNeverOnFreshInstall() {
        launch()
        idleUntil { true }
        // A fresh install shows no notice.
        assertTrue(ShadowDialog.getLatestDialog() == null)

        // Clears the settings and keeps only a last page; with that the next start must show the
        // update notice.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().putString("lastFragment", MainActivity.SPRING_FRAGMENT).commit()
        restart()
        val notice = latestDialog()
        assertTrue(notice.isShowing)
        assertEquals(activityTitleOf(notice), app.getString(R.string.update_dialog_title))
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil("OK handled") { !notice.isShowing }
        restart()
        idleUntil { true }
        // After OK no new dialog shows; the latest is still the same notice.
        assertSame(notice, latestDialog())
    }

    private fun activityTitleOf(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
}
