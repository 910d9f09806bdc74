/*
 * Adapts a string-array resource into a spinner's choices, but keeps its own growable copy of the
 * strings so that names missing from the array can be appended later; the count and item lookups
 * read that copy.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter

import android.content.Context
import android.widget.ArrayAdapter

class SetupItemSpinnerAdapter(
    context:Context,
    resource:Int,
    predefined:Int
): ArrayAdapter<String>(context, resource) {

    val items = arrayListOf<String>()

    init {
        val strings = context.resources.getStringArray(predefined)
        for (item in strings) {
            items.add(item)
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String? {
        return items[position]
    }

    /**
     * Returns the position of name, appending it first if it is absent; for example, with items
     * ["A","B"], "B" gives 1, while "C" is appended and gives 2.
     */
    fun getOrAddItem(name:String): Int{
        if (items.contains(name)) {
            return items.indexOf(name)
        } else {
            addItem(name)
            return items.size-1
        }
    }

    fun addItem(name:String) {
        items.add(name)
        notifyDataSetChanged()
    }

}
