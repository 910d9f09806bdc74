package net.prilevex.eagleeye.mybikesetup.model.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.ToDo
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.ToDoModel
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class ToDoListAdapter(items: List<ToDo>) :
    RecyclerView.Adapter<ToDoListAdapter.RecyclerViewHolder>() {

    /**
     * Filled once from the constructor list, so later changes to that list do not reach the
     * adapter.
     */
    val items: ArrayList<ToDoModel> = ArrayList()

    init {
        for (td in items) {
            this.items += ToDoModel(td)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.listitem_todoitem, parent, false),
            this
        )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        val item: ToDoModel = items[position]
        holder.item = item
        // Detached before isChecked is set so that binding a recycled row does not fire the
        // listener and write a checked state to the database.
        holder.checkbox.setOnCheckedChangeListener(null)
        holder.value.text = item.todo.text
        // The field shows the working text, so an edit that is not committed yet survives a
        // rebind; setText also fires the TextWatcher, which writes the same text back.
        holder.valueEdit.setText(item.text)
        holder.checkbox.isChecked = item.todo.checked

        // Stripes the rows: positions 0, 2, 4 get gray_line and the odd ones stay transparent.
        holder.itemView.setBackgroundColor(
            holder.itemView.context.resources.getColor(
                if (position % 2 == 0) R.color.gray_line else android.R.color.transparent
            )
        )

        holder.value.visibility = if (holder.item.editMode) View.GONE else View.VISIBLE
        holder.valueEdit.visibility = if (holder.item.editMode) View.VISIBLE else View.GONE
        holder.checkbox.setOnCheckedChangeListener(holder.checkClickListener)
    }

    fun addEntry(bikeId: Int) {
        val newEntry = ToDoModel(ToDo(null, bikeId, "", false))
        newEntry.editMode = true
        items.add(newEntry)
        notifyItemInserted(items.size - 1)
    }

    class RecyclerViewHolder(v: View, var adapter: ToDoListAdapter) : RecyclerView.ViewHolder(v),
        View.OnCreateContextMenuListener {
        /**
         * Assigned in onBindViewHolder. Every listener below reads it, so they must not run before
         * the first bind.
         */
        lateinit var item: ToDoModel

        val value: TextView = v.findViewById(R.id.value)
        val checkbox: CheckBox = v.findViewById(R.id.checkbox)
        val valueEdit: EditText = v.findViewById(R.id.valueEdit)

        var checkClickListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            item.todo.checked = isChecked
            DatabaseService.getDatabase(value.context).bikesService.update(item.todo)
        }

        init {
            valueEdit.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // Commit the entered text when the "enter" key is released
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.action == KeyEvent.ACTION_UP) {
                            item.todo.text = item.text
                            if (item.todo.id != null) {
                                DatabaseService.getDatabase(v.context).bikesService.update(item.todo)
                            } else {
                                // Observe the insert once to pick up the stored entry with its new id
                                val data = DatabaseService.getDatabase(v.context).bikesService.insert(item.todo)
                                // observeForever is not tied to a lifecycle, so the observer
                                // removes itself after the first value and stops receiving further
                                // emissions.
                                val observer = object : Observer<ToDo> {
                                    override fun onChanged(td: ToDo) {
                                        item.todo = td
                                        data.removeObserver(this)
                                    }
                                }
                                data.observeForever(observer)
                            }
                            // Either way the row leaves edit mode and shows the committed text.
                            item.editMode = false
                            // adapterPosition is read at commit time, so the refresh targets the
                            // row's current position even if rows moved after binding.
                            adapter.notifyItemChanged(adapterPosition)
                            return true
                        }
                    }
                    // Key-down events and all other keys go back to the EditText, so normal typing
                    // still works.
                    return false
                }
            })

            valueEdit.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Keeps the model's working text in step with the field on every edit,
                    // including the setText made during binding.
                    item.text = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            itemView.setOnCreateContextMenuListener(this)
        }

        override fun onCreateContextMenu(
            menu: ContextMenu?,
            v: View?,
            menuInfo: ContextMenu.ContextMenuInfo?
        ) {
            // Without a menu there is nothing to add entries to.
            if (menu == null) return

            menu.add(
                0,
                MainActivity.MENU_ITEM_TODO_FRAGMENT_EDIT,
                0,
                v?.context?.getString(R.string.menu_edit)
            )
                .setOnMenuItemClickListener {
                    item.editMode = true
                    // Rebinds every row, so the chosen row switches to its edit field.
                    adapter.notifyDataSetChanged()
                    true
                }

            menu.add(
                0,
                MainActivity.MENU_ITEM_TODO_FRAGMENT_DELETE,
                0,
                v?.context?.getString(R.string.menu_delete)
            )
                .setOnMenuItemClickListener {
                    // Removes the stored entry through bikesService. Returning true marks the
                    // click as handled.
                    DatabaseService.getDatabase(itemView.context).bikesService.delete(item.todo)
                    true
                }
        }
    }
}
