/*
 * Base for menu rows, holding the expand flag that subclasses read in count(), plus abstract row
 * queries.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter.model

abstract class MenuEntry {
    var expand = false
    fun toggleExpand() {
        expand = !expand
    }
    abstract fun getName(): String
    abstract fun count():Int
    abstract fun viewType(element: Int): Int
    abstract fun element(childPosition: Int): Any
}
