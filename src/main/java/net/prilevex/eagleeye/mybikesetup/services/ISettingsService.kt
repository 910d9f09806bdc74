/*
 * Declares stored settings: the last fragment, several feature flags, sync ids and last sync time,
 * and a shortcut list with an add method.
 */
package net.prilevex.eagleeye.mybikesetup.services

import java.util.Date

interface ISettingsService {
  var lastFragment: String
  var enableNoExitDialog: Boolean
  var enablePukyMode: Boolean
  var enableSync: Boolean
  var enableStartOnMainpage: Boolean
  var syncId: String?
  var syncUserID: String
  var shoudShowUpdateDialog: Boolean

  var lastSync: Date?

  fun addShortcut(shortcut: ShortcutManager.Shortcut)
  var shortcuts: List<ShortcutManager.Shortcut>

}
