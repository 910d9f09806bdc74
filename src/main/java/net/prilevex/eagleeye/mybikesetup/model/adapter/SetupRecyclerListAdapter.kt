/*
 * Shows a setup's items as a RecyclerView list in which each row switches between read-only text
 * and edit widgets. Every SetupItem is wrapped in a SetupItemModel that holds a working name and
 * value. The row's spinner and text field write into that model as the user types, and the
 * SetupItem only receives them in endEditMode or getItemsToSave. Edit state exists at two levels:
 * the adapter-wide editMode puts every row into edit widgets, while a row's own editMode, set from
 * its context menu, affects that row alone. cellEditCallback is invoked when a single-row edit
 * ends or rows are deleted.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.SetupItemModel

/**
 * The constructor's items list is only read in init, where it shadows the items property; the
 * adapter keeps its own ArrayList of models, so later changes to the passed list do not reach it.
 */
class SetupRecyclerListAdapter(items: List<SetupItem>, var setup: Setup, var itemTypesRessource: Int, var cellEditCallback: (singleLineEdit: Boolean) -> Unit) : RecyclerView.Adapter<SetupRecyclerListAdapter.RecyclerViewHolder>() {

    /**
     * Each holder builds its own type spinner from itemTypesRessource and reaches back to the
     * adapter for the item list, edit state and callback.
     */
    class RecyclerViewHolder(v: View, var adapter: SetupRecyclerListAdapter, itemTypesRessource: Int): RecyclerView.ViewHolder(v), View.OnCreateContextMenuListener {

        /**
         * Assigned by onBindViewHolder; every listener below writes into whatever model this
         * points to, and writes nothing while it is null.
         */
        var item: SetupItemModel? = null
        val header: TextView = v.findViewById(R.id.header)
        val value: TextView = v.findViewById(R.id.value)
        val headerEdit: Spinner = v.findViewById(R.id.headerEdit)
        val valueEdit: EditText = v.findViewById(R.id.valueEdit)
        val customTypeEdit: EditText = v.findViewById(R.id.customType)

        init {
            headerEdit.adapter = SetupItemSpinnerAdapter(itemView.context, android.R.layout.simple_spinner_item, itemTypesRessource)
            headerEdit.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    if(parent != null) {
                        // the "user defined" entry switches to free text input for the item type
                        if(parent.getItemAtPosition(pos).toString() == itemView.context.getString(R.string.setupitem_userdefined)) {
                            headerEdit.visibility = View.GONE
                            valueEdit.visibility = View.GONE
                            customTypeEdit.visibility = View.VISIBLE
                        }
                        else {
                            // Only the working name changes here; the SetupItem gets it in
                            // endEditMode or getItemsToSave.
                            item?.name = parent.getItemAtPosition(pos).toString()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
            customTypeEdit.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // On Enter release, the typed type is stored on the SetupItem, selected in the
                    // spinner (getOrAddItem adds it there if it is new), and the spinner and value
                    // field replace the free-text field again.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            item?.setupItem?.name = customTypeEdit.text.toString()
                            headerEdit.setSelection((headerEdit.adapter as SetupItemSpinnerAdapter).getOrAddItem(item?.setupItem?.name!!))
                            headerEdit.visibility = View.VISIBLE
                            valueEdit.visibility = View.VISIBLE
                            customTypeEdit.visibility = View.GONE
                            return true
                        }
                    }
                    return false
                }
            })
            valueEdit.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            // Enter commits only a row opened from the context menu; in list-wide
                            // edit mode it is consumed without committing anything.
                            if (item?.editMode!!) {
                                endEditMode()
                            }
                            return true
                        }
                    }
                    return false
                }
            })
            valueEdit.addTextChangedListener (
                    object: TextWatcher
                    {
                        override fun afterTextChanged(v: Editable?)
                        {
                            // Mirrors the typed text into the read-only view, so the view is
                            // current when the row leaves edit mode.
                            value.text = v
                            item?.value = v.toString()
                        }

                        override fun beforeTextChanged (s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged (s: CharSequence?, start: Int, before: Int, count: Int) {}
                    }
            )
            itemView.setOnCreateContextMenuListener(this)
        }

        /**
         * Copies the working value and name into the SetupItem, closes this row's edit mode,
         * redraws only this row at the position indexOf finds, and reports the end of the edit to
         * the owner with true.
         */
        fun endEditMode() {
            item?.setupItem?.value = item?.value!!
            item?.setupItem?.name = item?.name!!
            item?.editMode = false
            adapter.notifyItemChanged(adapter.items.indexOf(item!!))
            adapter.cellEditCallback(true)
        }

        override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
            if(menu == null)
                return
            // Edit puts only this row into edit mode; the whole list is redrawn so the row's
            // widgets swap.
            menu.add(Menu.NONE, MainActivity.MENU_ITEM_SETUP_FRAGMENT_EDIT, 0, v?.context?.getString(R.string.menu_edit)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    this@RecyclerViewHolder.item?.editMode = true
                    adapter.notifyDataSetChanged()
                    return true
                }
            })
            // Delete removes this row's model, and the callback is invoked only when the list is
            // not in list-wide edit mode.
            menu.add(Menu.NONE, MainActivity.MENU_ITEM_SETUP_FRAGMENT_DELETE, 1, v?.context?.getString(R.string.menu_delete)).setOnMenuItemClickListener(object: MenuItem.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    this@RecyclerViewHolder.adapter.delete(this@RecyclerViewHolder.item)
                    if(!adapter.editMode)
                        adapter.cellEditCallback.invoke(true)
                    return true
                }
            })
        }

    }

    /**
     * True as soon as any row is in its own edit mode.
     */
    fun hasSingleLineEdit(): Boolean {
        for(item in items) {
            if(item.editMode)
                return true
        }
        return false
    }

    /**
     * Any assignment clears every row's own edit mode, so list-wide and per-row editing never
     * stack.
     */
    var editMode = false
        set(value) {
            field = value
            for (item in items) {
                item.editMode = false
            }
            if(!value) {
                // leaving edit mode drops lines with neither name nor value
                for (i in items.size - 1 downTo 0) {
                    if (items[i].name.trim().isEmpty() && items[i].value.trim().isEmpty()) {
                        items.removeAt(i)
                    }
                }
            }
            notifyDataSetChanged()
        }

    /**
     * One model per row, in display order; positions used by notify calls index into this list.
     */
    val items = ArrayList<SetupItemModel>()

    init {
        for(item in items)
            this.items.add(SetupItemModel(item))
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listitem_setupitem, parent, false)
        return RecyclerViewHolder(v, this, itemTypesRessource)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val item = items[position]
        // Detaching the model first keeps the TextWatcher, which setText below fires, from writing
        // this row's value into the model the recycled holder showed before.
        holder.item = null
        // The working name and value, so a rebound row keeps an edit that is not committed yet.
        holder.header.text = item.name
        holder.value.text = item.value
        (holder.headerEdit.adapter as SetupItemSpinnerAdapter).getOrAddItem(item.name).apply {
            holder.headerEdit.setSelection(this)
        }
        holder.valueEdit.setText(item.value)
        // A free-text type field left open on this holder closes again.
        holder.customTypeEdit.visibility = View.GONE
        // Edit widgets show when either the whole list or this row is in edit mode.
        val editGone = editMode || item.editMode
        holder.header.visibility = if(editGone) View.GONE else View.VISIBLE
        holder.value.visibility = if(editGone) View.GONE else View.VISIBLE
        holder.headerEdit.visibility = if(editGone) View.VISIBLE else View.GONE
        holder.valueEdit.visibility = if(editGone) View.VISIBLE else View.GONE
        holder.item = item
    }

    /**
     * Removes checked rows from the end backwards and notes whether any remaining row is still in
     * its own edit mode.
     */
    fun deleteSelected() {
        var editMode = false
        for(i in items.size - 1 downTo 0) {
            if(items[i].selected) {
                items.removeAt(i)
            }
            else {
                if(items[i].editMode)
                    editMode = true
            }
        }
        // Only when no remaining row is being edited is the owner told, and then with false.
        if(!editMode)
            cellEditCallback(editMode)
        notifyDataSetChanged()
    }

    /**
     * Removes the given model if its SetupItem is still in the list; iterating a copy lets items
     * change inside the loop.
     */
    fun delete(index: SetupItemModel?) {
        val list = items.toList()
        for(i in list) {
            if(i.setupItem == index?.setupItem) {
                items.remove(index)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Skips rows whose name and value are both blank after trim, then writes each kept row's
     * working text into its SetupItem and returns those same objects.
     */
    fun getItemsToSave(): List<SetupItem> {
        val list = ArrayList<SetupItem>()
        for(item in items) {
            if(item.name.trim().isEmpty() && item.value.trim().isEmpty()) {
                continue
            }
            item.setupItem.name = item.name
            item.setupItem.value = item.value
            list.add(item.setupItem)
        }
        return list
    }

    /**
     * Appends an empty row at the end; if it is still empty when list-wide edit mode is switched
     * off, the editMode setter removes it.
     */
    fun addLine() {
        items.add(SetupItemModel(SetupItem("", "")))
        notifyItemInserted(items.size - 1)
    }
}
