/*
 * Keeps the launcher's dynamic app shortcuts matched to the most recently viewed setup and to-do
 * pages. On API 25 and later, and only for those two page types, updateShortcuts records a
 * Shortcut through SettingsService.addShortcut, which keeps the three newest with distinct labels.
 * It then rebuilds every ShortcutInfo from the stored list and replaces the dynamic shortcuts as a
 * whole. Each shortcut's intent opens MainActivity with an "action" extra that names the page to
 * return to.
 */
package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle

import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.fragments.MainPageFragmetInterface
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import net.prilevex.eagleeye.mybikesetup.fragments.ToDoFragment

class ShortcutManager {

    /**
     * Stored as JSON by SettingsService; label serves both as the shortcut ID and as the key for
     * dropping duplicates.
     */
    class Shortcut(var label: String, var longLabel: String, var action: String)

    fun updateShortcuts(context: Context, fragment: MainPageFragmetInterface, param: Bundle?, bike: Bike?, setup: Setup?) {
        // Dynamic shortcuts exist from API 25 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            val isSetupFragment = fragment is SetupFragment
            val isToDoFragment = fragment is ToDoFragment
            if (isSetupFragment || isToDoFragment) {
                val shortcutManager = context.getSystemService(android.content.pm.ShortcutManager::class.java)

                val settings = SettingsService.getInstance(context)

                // bike and its name must be non-null here or this throws. Because the label is the
                // bike name, a bike's setup shortcut and its to-do shortcut replace each other.
                val shortcutLabel = bike?.name!!
                val shortcutLongLabel = if (isSetupFragment) "${bike.name} - ${setup?.name}" else bike.name
                // The action is the page constant followed by the setup id or the bike id, which
                // MainActivity gets back through the "action" extra.
                val action = if (isSetupFragment) MainActivity.SETUP_FRAGMENT + setup?.id else MainActivity.TODO_FRAGMENT + bike.id!!

                settings.addShortcut(Shortcut(shortcutLabel, shortcutLongLabel, action))

                val shortcutList = mutableListOf<ShortcutInfo>()
                // Ranks run 0, 1, 2 in list order, so the newest shortcut ranks first.
                var count = 0
                SettingsService.getInstance(context).shortcuts.forEach {
                    shortcutList.add(
                            ShortcutInfo.Builder(context, it.label)
                                    .setRank(count++)
                                    .setShortLabel(it.label)
                                    .setLongLabel(it.longLabel)
                                    .setIcon(Icon.createWithResource(context, R.drawable.bikeshaddow_bg_white))
                                    .setIntent(Intent(Intent.ACTION_VIEW, Uri.EMPTY, context, MainActivity::class.java).putExtra("action", it.action))
                                    .build())
                }

                // Assigning the list replaces all existing dynamic shortcuts, so one dropped from
                // the stored list disappears from the launcher.
                shortcutManager.dynamicShortcuts = shortcutList
            }
        }
    }
}
