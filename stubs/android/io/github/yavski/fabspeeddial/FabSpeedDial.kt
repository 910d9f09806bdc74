// Small replacement for the FabSpeedDial library, which is not served: a floating action button
// (showing app:fabDrawable) that opens the menu resource named by app:fabMenu as a column of
// labelled buttons and hands the tapped item to the menu listener.
package io.github.yavski.fabspeeddial

import android.content.Context
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.internal.NavigationMenu

class FabSpeedDial(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface MenuListener {
        fun onPrepareMenu(navigationMenu: NavigationMenu?): Boolean
        fun onMenuItemSelected(menuItem: MenuItem?): Boolean
        fun onMenuClosed()
    }

    private val menuRes: Int
    private val items = LinearLayout(context)
    private var listener: MenuListener? = null

    init {
        orientation = VERTICAL
        // the app declares both attributes (res/values/attrs.xml); obtainStyledAttributes wants them sorted
        val ids = listOf("fabMenu", "fabDrawable").map { resources.getIdentifier(it, "attr", context.packageName) }
        val sorted = ids.sorted()
        val a = context.obtainStyledAttributes(attrs, sorted.toIntArray())
        menuRes = a.getResourceId(sorted.indexOf(ids[0]), 0)
        val drawable = a.getDrawable(sorted.indexOf(ids[1]))
        a.recycle()
        items.orientation = VERTICAL
        items.visibility = View.GONE
        addView(items)
        addView(FloatingActionButton(context).apply {
            setImageDrawable(drawable)
            setOnClickListener { if (isMenuOpen()) closeMenu() else openMenu() }
        })
    }

    fun setMenuListener(listener: MenuListener) {
        this.listener = listener
    }

    fun isMenuOpen() = items.visibility == View.VISIBLE

    fun openMenu() {
        val menu = NavigationMenu(context)
        MenuInflater(context).inflate(menuRes, menu)
        if (listener?.onPrepareMenu(menu) == false) return
        items.removeAllViews()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (!item.isVisible) continue
            // Each item becomes a plain Button showing only its title, whereas the library shows
            // each item as a mini floating action button with its icon and a label.
            items.addView(Button(context).apply {
                text = item.title
                setOnClickListener {
                    closeMenu()
                    listener?.onMenuItemSelected(item)
                }
            })
        }
        items.visibility = View.VISIBLE
    }

    fun closeMenu() {
        items.visibility = View.GONE
        listener?.onMenuClosed()
    }
}

open class SimpleMenuListenerAdapter : FabSpeedDial.MenuListener {
    override fun onPrepareMenu(navigationMenu: NavigationMenu?): Boolean = true
    override fun onMenuItemSelected(menuItem: MenuItem?): Boolean = false
    override fun onMenuClosed() {}
}
