/*
 * Drives the settings page of a launched MainActivity in Robolectric and checks both what it shows
 * and what it writes to the shared settings object. Each test reaches the page through the bottom
 * navigation or the drawer. It then waits with idleUntil until the expected fragment and views
 * exist, because page changes finish only after the main thread idles. The cases cover the sync
 * and puky switches with their dependent areas and toolbar entries, the user id with its QR codes,
 * clipboard copy, mail and help actions, and a link that opens the import page with an id.
 */
package net.prilevex.eagleeye.mybikesetup

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.prilevex.eagleeye.mybikesetup.fragments.SettingsFragment
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTestBase() {

    /**
     * Selects the settings tab and waits until the settings fragment is the current page and its
     * version label is inflated, so callers can look up the page's views right after.
     */
    private fun openSettings(activity: MainActivity) {
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.navigation_settings
        idleUntil("settings") { page(activity) is SettingsFragment && activity.findViewById<View>(R.id.versionLabel) != null }
    }

    private fun switch(activity: MainActivity, id: Int) = activity.findViewById<Switch>(id)!!

    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Only visible items count, read after an idle step so that menu changes caused by the last
     * click are applied before the titles are collected.
     */
    private fun menuTitles(activity: MainActivity): List<String> {
        idleUntil { true }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.title.toString() }
    }

    @Test
    fun switchesShowTheirAreasAndAreStored() {
        val activity = launch()
        openSettings(activity)
        // With sync off the sync area is hidden and the toolbar offers nothing; turning switch1 on
        // must both show the area and add the change-user-id entry.
        assertFalse(visible(activity, R.id.subarea))
        assertEquals(emptyList<String>(), menuTitles(activity))
        switch(activity, R.id.switch1).performClick()
        idleUntil("sync area") { visible(activity, R.id.subarea) }
        assertTrue(menuTitles(activity).contains(activity.getString(R.string.settings_change_user_id)))
        assertTrue(settings.enableSync)

        // The start page and no-exit switches sit inside the puky area, so the area must be
        // visible before they can be clicked.
        switch(activity, R.id.pukySwitch).performClick()
        idleUntil("puky area") { visible(activity, R.id.pukyArea) }
        switch(activity, R.id.startPageSwitch).performClick()
        switch(activity, R.id.noEndSwitch).performClick()
        idleUntil { settings.enableStartOnMainpage && settings.enableNoExitDialog }

        // Leaving through the Inventory drawer entry and coming back rebuilds the settings page,
        // so the checked states asserted next are read back from stored settings, not left over
        // from the clicks.
        clickDrawer(activity, "Inventory")
        openSettings(activity)
        idleUntil("read back") { switch(activity, R.id.switch1).isChecked && switch(activity, R.id.noEndSwitch).isChecked }
        assertTrue(switch(activity, R.id.pukySwitch).isChecked && switch(activity, R.id.startPageSwitch).isChecked)

        // Turning puky off must reset both dependent settings and uncheck their switches, not only
        // hide the area.
        switch(activity, R.id.pukySwitch).performClick()
        idleUntil("puky off clears both") { !visible(activity, R.id.pukyArea) && !settings.enableStartOnMainpage && !settings.enableNoExitDialog }
        assertFalse(switch(activity, R.id.startPageSwitch).isChecked || switch(activity, R.id.noEndSwitch).isChecked)
        switch(activity, R.id.switch1).performClick()
        idleUntil("sync area hidden") { !visible(activity, R.id.subarea) && !settings.enableSync }
        assertEquals(emptyList<String>(), menuTitles(activity))
    }

    @Test
    fun userIdWithQrCodeCopyMailHelpAndVersion() {
        // Settings are written before launch, so the page starts with sync on and a known id; the
        // QR codes, link label and clipboard copy all come from this id.
        settings.syncUserID = "0123456789abcdef"
        settings.enableSync = true
        val activity = launch()
        openSettings(activity)
        assertEquals("0123456789abcdef", activity.findViewById<TextView>(R.id.userIdView)!!.text.toString())
        val qr = activity.findViewById<ImageView>(R.id.imageView)!!.drawable
        assertNotNull("small QR code", qr)
        assertNotNull("full-screen QR code", activity.findViewById<ImageView>(R.id.bigQRCodeImage)!!.drawable)
        // The link label is expected to end its fixed link base with the id, checked here against
        // the id's first ten characters.
        assertTrue(activity.findViewById<TextView>(R.id.urlLabel)!!.text.toString().startsWith("bikes.example/0123456789"))
        activity.findViewById<View>(R.id.imageView)!!.performClick()
        idleUntil("full screen") { visible(activity, R.id.fullScreenImage) }

        activity.findViewById<View>(R.id.userIdView)!!.performLongClick()
        assertEquals("0123456789abcdef", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        activity.findViewById<View>(R.id.contactEmail)!!.performClick()
        // The started intent carries the mail intent in its EXTRA_INTENT; that inner intent must
        // be ACTION_SENDTO with contact_email_to as first recipient.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(activity.getString(R.string.contact_email_to), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        activity.findViewById<View>(R.id.helpButton)!!.performClick()
        idleUntil { true }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(activity.findViewById<TextView>(R.id.versionLabel)!!.text.startsWith("Version: "))
    }

    @Test
    fun copyingTheIdNeedsSync() {
        // Sync stays off in this case, so even with an id set the long click must report it was
        // not handled and leave the clipboard empty.
        settings.syncUserID = "0123456789abcdef"
        val activity = launch()
        openSettings(activity)
        assertFalse(activity.findViewById<View>(R.id.userIdView)!!.performLongClick())
        assertNull(app.getSystemService(ClipboardManager::class.java).primaryClip)
    }

    @Test
    fun aLinkOpensImportWithTheIdFilledIn() {
        // The last path part of the viewed link, abcdef123, becomes the id in the import field,
        // and after a further idle step the app must still not have moved to the start page.
        val activity = launch(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://bikes.example/abcdef123")))
        idleUntil("import page") { page(activity) is net.prilevex.eagleeye.mybikesetup.fragments.ImportFragment && activity.findViewById<View>(R.id.edittext) != null }
        assertEquals("abcdef123", activity.findViewById<TextView>(R.id.edittext)!!.text.toString())
        idleUntil { true }
        assertFalse("stays on the import page", page(activity) is StartPageFragment)
    }
}
