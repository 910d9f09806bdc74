package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList
import java.util.Date

/**
 * Keeps every setting in the private "settings" preferences file. Setters use apply(), so the
 * write to disk finishes in the background. Only the shortcut list is cached in memory.
 */
class SettingsService(private val context: Context) : ISettingsService {
    // Cached copy of the stored shortcuts, loaded lazily by getShortcuts()
    var shortcutlist: MutableList<ShortcutManager.Shortcut> = ArrayList()


    /**
     * True only when a fragment has been stored and the stored appVersion is not V2_2. A missing
     * appVersion reads as "" and so also counts as differing.
     */
    override fun getShoudShowUpdateDialog(): Boolean {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Without a stored fragment this is a fresh install, so no update notice is shown
        if (!settings.contains("lastFragment")) {
            // Storing V2_2 now keeps the notice from showing later, once a fragment gets stored.
            setShoudShowUpdateDialog(false)
            return false
        }
        val savedAppVersion = settings.getString("appVersion", "")
        return savedAppVersion != V2_2
    }

    /**
     * Always records V2_2 as the seen version, so the getter returns false from then on.
     */
    override fun setShoudShowUpdateDialog(value: Boolean) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putString("appVersion", V2_2).apply()
    }

    override fun getSyncUserID(): String {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Empty when no user ID has been stored.
        return settings.getString("userid", "")!!
    }

    override fun setSyncUserID(value: String) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putString("userid", value).apply()
    }

    override fun getEnablePukyMode(): Boolean {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settings.getBoolean("enablePukyMode", false)
    }

    override fun setEnablePukyMode(value: Boolean) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("enablePukyMode", value).apply()
    }

    override fun getEnableStartOnMainpage(): Boolean {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settings.getBoolean("enableStartOnMainpage", false)
    }

    override fun setEnableStartOnMainpage(value: Boolean) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("enableStartOnMainpage", value).apply()
    }

    override fun getEnableNoExitDialog(): Boolean {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settings.getBoolean("enableNoExitDialog", false)
    }

    override fun setEnableNoExitDialog(value: Boolean) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("enableNoExitDialog", value).apply()
    }


    override fun getEnableSync(): Boolean {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settings.getBoolean("enablesync", false)
    }

    override fun setEnableSync(value: Boolean) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putBoolean("enablesync", value).apply()
    }

    override fun getLastSync(): Date {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // With no stored value this is the epoch, time 0.
        return Date(settings.getLong("lastSync", 0))
    }

    override fun setLastSync(value: Date) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putLong("lastSync", value.time).apply()
    }

    override fun getSyncId(): String {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settings.getString("lastSyncId", "")!!
    }

    override fun setSyncId(value: String) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putString("lastSyncId", value).apply()
    }

    override fun getLastFragment(): String {
        val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return settings.getString("lastFragment", "")!!
    }

    override fun setLastFragment(value: String) {
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putString("lastFragment", value).apply()
    }

    override fun getShortcuts(): MutableList<ShortcutManager.Shortcut> {
        // An empty cache means preferences are read again, so an empty stored list is re-read on
        // every call.
        if (shortcutlist.isEmpty()) {
            val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            val value = settings.getString("shortcutlist", "")!!
            if (value.isBlank()) {
                // Returns the cache object itself, so a caller that adds to it also changes the
                // cache.
                return shortcutlist
            }
            // The TypeToken carries the element type, which the generic List loses at runtime and
            // Gson needs to build Shortcut objects.
            val type = object : TypeToken<List<ShortcutManager.Shortcut>>() {}.type
            shortcutlist = Gson().fromJson(value, type)
        }
        return shortcutlist
    }

    override fun setShortcuts(value: MutableList<ShortcutManager.Shortcut>) {
        // The cache is set before the write, so the next getShortcuts() sees the new list without
        // waiting for apply().
        shortcutlist = value
        val editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        editor.putString("shortcutlist", Gson().toJson(value)).apply()
    }

    // Puts the new shortcut first and keeps at most three, without repeating a label
    override fun addShortcut(shortcut: ShortcutManager.Shortcut) {
        // Example: with [A, B, C] stored, adding B gives [B, A, C] and adding D gives [D, A, B],
        // dropping C.
        val list = ArrayList<ShortcutManager.Shortcut>()
        list.add(shortcut)

        getShortcuts().forEach {
            if (it.label != shortcut.label && list.size < 3) {
                list.add(it)
            }
        }
        setShortcuts(list)
    }

    companion object {
        private var instance: ISettingsService? = null
        private const val V2_2 = "2.2"

        /**
         * The context from the first call is kept for the life of the instance; later contexts are
         * ignored.
         */
        fun getInstance(context: Context): ISettingsService {
            if (instance == null) {
                instance = SettingsService(context)
            }
            return instance!!
        }

        /**
         * Replaces the shared instance, so every later getInstance() call returns this one.
         */
        fun setInstance(testSettingsService: ISettingsService) {
            instance = testSettingsService
        }
    }
}
