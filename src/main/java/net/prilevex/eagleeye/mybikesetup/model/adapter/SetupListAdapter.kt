/*
 * Shows a setup's items as list rows, each wrapping a SetupItem in a SetupItemModel whose name and
 * value hold edits until they are copied back. Each row is either a read-only pair of text views
 * or a spinner plus a value field. Which one appears depends on the adapter-wide editMode or the
 * row's own editMode, set from the row's context menu. Every change to items goes through
 * notifyDataSetChanged, which tells the observers the list view registered to redraw.
 * getItemsToSave copies the edited name and value into each kept SetupItem.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter

import android.database.DataSetObserver
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListAdapter
import android.widget.Spinner
import android.widget.TextView

import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.SetupItemModel

/**
 * cellEditCallback is invoked with true after a single row's edit is committed with Enter, and
 * after a delete made while the adapter-wide edit mode is off.
 */
class SetupListAdapter(
    setupItems: List<SetupItem>,
    var setup: Setup,
    var itemTypesRessource: Int,
    var cellEditCallback: (boolean: Boolean) -> Unit
): ListAdapter {

    val items = arrayListOf<SetupItemModel>()
    /**
     * Observers registered by the hosting list view; notifyDataSetChanged calls each of them.
     */
    var listeners = arrayListOf<DataSetObserver?>()

    var editMode: Boolean = false
        /**
         * Every row's own edit flag is cleared on any change, so afterwards only the adapter-wide
         * flag decides which widgets rows show.
         */
        set (value) {
            field = value
            items.forEach {
                it.editMode = false
            }
            // leaving edit mode drops lines with neither name nor value
            if (!value) {
                // Walks backwards so that removing a row does not shift the indices still to be
                // visited; with three items it checks 2, then 1, then 0.
                for (pos in items.size-1 downTo 0) {
                    if(items[pos].name.trim().isEmpty() && items[pos].value.trim().isEmpty()) {
                        items.removeAt(pos)
                    }
                }
            }
            notifyDataSetChanged()
        }

    init {
        setupItems.forEach {
            items.add(SetupItemModel(it))
        }
    }

    /**
     * True while at least one row was put into edit mode individually through its context menu.
     */
    fun hasSingleLineEdit():Boolean {
        items.forEach {
            if (it.editMode) {
                return true
            }
        }
        return false
    }

    /**
     * Loops over a copy so that removing from items does not disturb the iteration. A match is
     * decided by comparing setupItem, but the model object passed in is what gets removed. With
     * null, nothing is removed, yet observers are still notified.
     */
    fun delete(index: SetupItemModel?) {
        items.toList().forEach {
            if (it.setupItem == index?.setupItem) {
                index?.let { it1 -> items.remove(it1) }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Skips rows whose name and value are both blank after trimming; for example, name " " with
     * value "" is dropped. Kept rows get the model's name and value written into their SetupItem
     * first.
     */
    fun getItemsToSave(): MutableList<SetupItem> {
        val output = mutableListOf<SetupItem>()
        items.forEach {
            if (!it.name.trim().isEmpty() || !it.value.trim().isEmpty()) {
                it.setupItem.name = it.name
                it.setupItem.value = it.value
                output.add(it.setupItem)
            }
        }
        return output
    }

    fun addLine() {
        items.add(SetupItemModel(SetupItem("","")))
        notifyDataSetChanged()
    }

    /**
     * A fresh view and a fresh spinner adapter, loaded from itemTypesRessource, are built on every
     * call; convertView is not reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.listitem_setupitem, parent, false)
        val header: TextView = view.findViewById(R.id.header)
        val value: TextView = view.findViewById(R.id.value)
        val headerEdit: Spinner = view.findViewById(R.id.headerEdit)
        val valueEdit: EditText = view.findViewById(R.id.valueEdit)
        val customTypeEdit: EditText = view.findViewById(R.id.customType)
        val item = items[position]
        headerEdit.adapter = SetupItemSpinnerAdapter(view.context,android.R.layout.simple_spinner_dropdown_item, itemTypesRessource)
        headerEdit.onItemSelectedListener = object:AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            // Choosing the user-defined entry swaps the spinner and value field for the custom
            // type field. Any other choice is stored as the row's model name.
            override fun onItemSelected(adapterView: AdapterView<*>?, selectedView: View?, pos: Int, id: Long) {
                val selected = adapterView?.getItemAtPosition(pos).toString()
                if (adapterView != null) {
                    if (selected == view.context.getString(R.string.setupitem_userdefined)){
                        headerEdit.visibility=View.GONE
                        valueEdit.visibility=View.GONE
                        customTypeEdit.visibility=View.VISIBLE
                    } else {
                        item.name = adapterView.getItemAtPosition(pos).toString()
                    }
                }
            }
        }
        customTypeEdit.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the release of Enter commits. The custom name goes into setupItem.name and
                // is appended to this row's spinner if new, then selected. After that the spinner
                // and value field come back. The key-down event is not consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        item.setupItem.name = customTypeEdit.text.toString()
                        val adapter = headerEdit.adapter as SetupItemSpinnerAdapter
                        headerEdit.setSelection(adapter.getOrAddItem(item.setupItem.name))
                        headerEdit.visibility=View.VISIBLE
                        valueEdit.visibility=View.VISIBLE
                        customTypeEdit.visibility=View.GONE
                        return true
                    }
                }
                return false
            }
        })
        valueEdit.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        // Outside single-row edit mode, Enter is still consumed but nothing is
                        // committed.
                        if (item.editMode) {
                            item.setupItem.value = item.value
                            item.setupItem.name = item.name
                            item.editMode = false
                            notifyDataSetChanged()
                            cellEditCallback(true)
                        }
                        return true
                    }
                }
                return false
            }
        })
        valueEdit.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Mirrors typed text into the read-only value view and the model, so both stay in step
            // before any commit.
            override fun afterTextChanged(s: Editable?) {
                value.text = s
                item.value = s.toString()
            }
        })
        view.setOnCreateContextMenuListener(object: View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(
                menu: ContextMenu?,
                v: View?,
                menuInfo: ContextMenu.ContextMenuInfo?
            ) {
                // Edit switches just this row into edit mode. Delete removes the row and reports
                // the change immediately, but only when the adapter-wide edit mode is off.
                menu?.let {
                    menu.add(0, MainActivity.MENU_ITEM_SETUP_FRAGMENT_EDIT, 0, view.context.getString(R.string.menu_edit))
                        .setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                                item.editMode = true
                                notifyDataSetChanged()
                                return true
                            }
                        })
                    menu.add(0, MainActivity.MENU_ITEM_SETUP_FRAGMENT_DELETE,1,view.context.getString(R.string.menu_delete))
                        .setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                                delete(item)
                                if (!editMode) {
                                    cellEditCallback(true)
                                }
                                return true
                            }
                        })
                }
            }
        })
        header.text = item.name
        value.text = item.value
        // A name not in the string array, such as a custom type, is appended to this row's spinner
        // so it can be selected. The empty name of a line from addLine is appended too, unless the
        // array holds it.
        headerEdit.setSelection((headerEdit.adapter as SetupItemSpinnerAdapter).getOrAddItem(item.name))
        valueEdit.setText(item.value)
        // Edit widgets show if either the adapter-wide flag or the row's own flag is set.
        val visible = (editMode || item.editMode)
        header.visibility= if (visible) { View.GONE } else { View.VISIBLE }
        value.visibility= if (visible) { View.GONE } else { View.VISIBLE }
        headerEdit.visibility= if (visible) { View.VISIBLE } else { View.GONE }
        valueEdit.visibility= if (visible) { View.VISIBLE } else { View.GONE }
        return view
    }

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        listeners.add(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        listeners.remove(observer)
    }

    internal fun notifyDataSetChanged() {
        for (o in listeners) {
            o?.onChanged()
        }
    }

    override fun getCount(): Int{
        return items.count()
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * Ids come from the model's hashCode, and hasStableIds declares them stable.
     */
    override fun getItemId(position: Int): Long {
        return items[position].hashCode().toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same layout, so there is one view type.
        return 1
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

}
