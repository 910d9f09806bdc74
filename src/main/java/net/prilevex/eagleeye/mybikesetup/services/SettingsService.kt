/*
 * Stores the app's settings in the private SharedPreferences file "settings", reading the file on
 * every get and writing each set with apply(), so a write is queued to disk asynchronously. Only
 * the shortcut list also lives in memory: its getter fills shortcutlist from stored JSON on first
 * use, and its setter replaces both the copy and the JSON. addShortcut builds on that pair with a
 * read-modify-write. Callers reach one shared object through getInstance, which setInstance can
 * replace in advance, for example in tests.
 */
package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.Date

/**
 * The context given here is kept for the object's whole life; through getInstance that is the
 * first context ever passed.
 */
class SettingsService(private val context: Context) : ISettingsService {
    // Cached copy of the stored shortcuts, loaded lazily by getShortcuts()
    var shortcutlist: MutableList<ShortcutManager.Shortcut> = ArrayList()


    /**
     * Reads true only when a lastFragment has been saved and the stored appVersion differs from
     * "2.2"; for example, a saved fragment with no appVersion compares "" with "2.2" and gives
     * true.
     */
    override var shoudShowUpdateDialog: Boolean
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Without a stored fragment this is a fresh install, so no update notice is shown
            if (!settings.contains("lastFragment")) {
                // Assigning runs the setter below, which stores "2.2", so every later read of this
                // property stays false.
                shoudShowUpdateDialog = false
                return false
            }
            val savedAppVersion = settings.getString("appVersion", "")
            return savedAppVersion != V2_2
        }

        set(value) {
            // Whatever value is assigned, the current version "2.2" is stored, so the notice
            // counts as seen once it is set either way.
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putString("appVersion", V2_2).apply()
        }

    override var syncUserID: String
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // A missing key reads as the empty default, so callers get "" rather than null before
            // any user ID is stored.
            return settings.getString("userid", "")!!
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putString("userid", value).apply()
        }

    override var enablePukyMode: Boolean
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Every flag in this class reads false until it has been set once.
            return settings.getBoolean("enablePukyMode", false)
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("enablePukyMode", value).apply()
        }

    override var enableStartOnMainpage: Boolean
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return settings.getBoolean("enableStartOnMainpage", false)
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("enableStartOnMainpage", value).apply()
        }

    override var enableNoExitDialog: Boolean
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return settings.getBoolean("enableNoExitDialog", false)
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("enableNoExitDialog", value).apply()
        }


    override var enableSync: Boolean
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return settings.getBoolean("enablesync", false)
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putBoolean("enablesync", value).apply()
        }

    override var lastSync: Date?
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // A missing key reads as 0, so this getter never returns null and gives the epoch
            // before the first sync.
            return Date(settings.getLong("lastSync", 0))
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            // Assigning null throws a NullPointerException here instead of clearing the stored
            // time.
            editor.putLong("lastSync", value!!.time).apply()
        }

    override var syncId: String?
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Declared nullable, yet a missing key reads as "" and never as null.
            return settings.getString("lastSyncId", "")!!
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putString("lastSyncId", value).apply()
        }

    override var lastFragment: String
        get() {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            return settings.getString("lastFragment", "")!!
        }

        set(value) {
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putString("lastFragment", value).apply()
        }

    override var shortcuts: List<ShortcutManager.Shortcut>
        get() {
            // The cache is refilled only while it is empty, so while the stored list is empty or
            // blank each read goes back to the preferences.
            if (shortcutlist.isEmpty()) {
                val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                val value = settings.getString("shortcutlist", "")!!
                if (value.isBlank()) {
                    return shortcutlist
                }
                val type = object : TypeToken<List<ShortcutManager.Shortcut>>() {}.type
                // Gson turns the stored JSON array into a new list that becomes the cache.
                shortcutlist = Gson().fromJson(value, type)
            }
            return shortcutlist
        }

        set(value) {
            // A copy is cached, so later changes to the caller's list don't reach the cache.
            shortcutlist = value.toMutableList()
            val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            editor.putString("shortcutlist", Gson().toJson(value)).apply()
        }

    // Puts the new shortcut first and keeps at most three, without repeating a label
    override fun addShortcut(shortcut: ShortcutManager.Shortcut) {
        // Example: with [A, B, C] stored, adding B gives [B, A, C] and adding D gives [D, A, B],
        // because the oldest entries drop past three.
        val list = ArrayList<ShortcutManager.Shortcut>()
        list.add(shortcut)

        shortcuts.forEach {
            if (it.label != shortcut.label && list.size < 3) {
                list.add(it)
            }
        }
        shortcuts = list
    }

    companion object {
        private var instance: ISettingsService? = null
        private const val V2_2 = "2.2"

        /**
         * Creates the instance on first call only; later calls return it and ignore the context
         * passed.
         */
        fun getInstance(context: Context): ISettingsService {
            if (instance == null) {
                instance = SettingsService(context)
            }
            return instance!!
        }

        /**
         * Replaces the shared instance, so every later getInstance call returns the given object.
         */
        fun setInstance(testSettingsService: ISettingsService) {
            instance = testSettingsService
        }
    }
}
