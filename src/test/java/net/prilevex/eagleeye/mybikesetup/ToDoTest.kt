/*
 * Exercises the main activity's to-do page for Bike1 from end to end: it adds a row, ticks one,
 * edits one and deletes one. After each step it waits until both the stored to-dos and the rows on
 * screen show the change. The rows and shown helpers read what the RecyclerView has laid out, and
 * stored reads the saved data, so each step checks both sides. The steps must run in this order,
 * because each one picks rows by index from the list the previous step left.
 */
package net.prilevex.eagleeye.mybikesetup

import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.prilevex.eagleeye.mybikesetup.fragments.ToDoFragment
import org.junit.Assert.assertEquals
import org.junit.Test

class ToDoTest : AppTestBase() {

    /**
     * Only the children the RecyclerView has laid out are returned, not every adapter item, so the
     * size checks below count visible rows.
     */
    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.todoList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun shown(activity: MainActivity) = rows(activity).map {
        it.find<TextView>(R.id.value).text.toString() to it.find<CheckBox>(R.id.checkbox).isChecked
    }

    /**
     * The !! fails the test with a NullPointerException if Bike1 is not found.
     */
    private fun stored() = bikeAndSetups("Bike1")!!.todos.map { it.text to it.checked }

    /**
     * Fails at once unless the row is in edit mode, then sends both the down and the up of an
     * Enter press.
     */
    private fun typeAndEnter(row: View, text: String) {
        val edit = row.find<EditText>(R.id.valueEdit)
        assertEquals(View.VISIBLE, edit.visibility)
        edit.setText(text)
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun todoListAddsTicksEditsAndDeletes() {
        val activity = launch()
        clickDrawer(activity, "Bike1")
        clickDrawer(activity, activity.getString(R.string.todo_title))
        idleUntil("to-do list") { page(activity) is ToDoFragment && rows(activity).size == 3 }
        assertEquals(listOf("Todo 1" to false, "Todo 2" to true, "Todo 4" to false), shown(activity))

        activity.findViewById<FloatingActionButton>(R.id.addTodoBtn).performClick()
        idleUntil("new row") { rows(activity).size == 4 }
        typeAndEnter(rows(activity)[3], "Bleed brakes")
        idleUntil("stored") { stored().contains("Bleed brakes" to false) && shown(activity).size == 4 }

        // The adapter is kept so the wait below can tell, by identity, that ticking replaced the
        // adapter with a reloaded one.
        val adapter = activity.findViewById<RecyclerView>(R.id.todoList).adapter
        rows(activity)[0].find<CheckBox>(R.id.checkbox).performClick()
        idleUntil("tick stored and list reloaded") { stored().contains("Todo 1" to true) && activity.findViewById<RecyclerView>(R.id.todoList).adapter !== adapter }
        assertEquals("Todo 1" to true, shown(activity)[0])

        // text typed into one row stays while another row is opened for editing
        contextMenu(rows(activity)[0], activity.getString(R.string.menu_edit))
        rows(activity)[0].find<EditText>(R.id.valueEdit).setText("Todo 1 typed")
        // Row 0 keeps its unsaved text while row 1 is opened for editing, as checked two lines
        // down.
        contextMenu(rows(activity)[1], activity.getString(R.string.menu_edit))
        idleUntil("second row editing") { rows(activity)[1].find<EditText>(R.id.valueEdit).visibility == View.VISIBLE }
        assertEquals("Todo 1 typed", rows(activity)[0].find<EditText>(R.id.valueEdit).text.toString())
        typeAndEnter(rows(activity)[1], "Todo 2 done")
        idleUntil("edit stored") { stored().contains("Todo 2 done" to true) && shown(activity).contains("Todo 2 done" to true) }

        contextMenu(rows(activity)[2], activity.getString(R.string.menu_delete))
        idleUntil("deleted") { stored().none { it.first == "Todo 4" } && shown(activity).size == 3 }
        // Bike2's list stays empty, so none of the changes reached another bike.
        assertEquals(0, bikeAndSetups("Bike2")!!.todos.size)
    }
}
