/*
 * Wraps a SetupItem with edit and selection flags, and keeps a name and value that start from the
 * item but are reassigned on their own.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter.model

import net.prilevex.eagleeye.mybikesetup.data.SetupItem

class SetupItemModel(val setupItem: SetupItem) {
    var editMode: Boolean = false
    var selected: Boolean = false
    var value: String = setupItem.value
    var name: String = setupItem.name
}
