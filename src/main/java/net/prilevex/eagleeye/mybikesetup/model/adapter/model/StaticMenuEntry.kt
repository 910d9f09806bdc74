/*
 * Is a fixed menu row with an id: it always counts as one row, has view type 0, returns itself for
 * any position and ignores expand.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter.model

class StaticMenuEntry(private val name: String, val id: Int): MenuEntry() {
    override fun toString(): String {
        return name
    }

    override fun count(): Int {
        return 1;
    }

    override fun viewType(element: Int): Int {
        return 0
    }

    override fun element(childPosition: Int): Any {
        return this
    }

    override fun getName(): String {
        return this.name
    }
}
