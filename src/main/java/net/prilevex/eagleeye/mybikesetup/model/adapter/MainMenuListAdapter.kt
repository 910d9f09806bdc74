/*
 * Presents the main menu as a flat list built from MenuEntry objects: one BikeMenuEntry per bike
 * from setBikes, followed by fixed entries for the inventory and the spring calculator. An entry
 * can cover several rows, as given by its count(), so getItem and getItemViewType find a row's
 * entry by walking the list and adding up counts. The adapter keeps its own DataSetObserver list.
 * Both setBikes and a change of selection notify it so the list redraws, with the selected row's
 * text in bold.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.bumptech.glide.Glide
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.BikeMenuEntry
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.MenuEntry
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.StaticMenuEntry

class MainMenuListAdapter(var context: Context, val isGrid: Boolean = false) : ListAdapter {
    companion object {
        /**
         * The static entries use negative ids. getView compares an entry's id with INVENTORY_ID to
         * show the inventory icon in grid mode.
         */
        var INVENTORY_ID = -2;
        var SPRING_CALCULATOR = -1;
    }

    /**
     * getView compares each row's item with this value to decide on bold text.
     */
    var selectedObject: Any? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private val entryList = ArrayList<MenuEntry>();
    val entries: List<MenuEntry>
        get() = entryList;

    private val observers = ArrayList<DataSetObserver>();

    init {
        entryList.add(StaticMenuEntry(context.getString(R.string.inventory_title), INVENTORY_ID))
        entryList.add(
            StaticMenuEntry(
                context.getString(R.string.calc_title),
                SPRING_CALCULATOR
            )
        )

    }

    fun setBikes(entries: List<BikeAndSetups>) {
        entryList.removeAll { it is BikeMenuEntry }
        val nonBikesCount = entryList.size;
        // bike entries are placed in order before the static entries
        entries.forEach {
            // After the removal only the static entries remain. With two of them, the first bike
            // goes to index 0, the second to index 1, and so on.
            entryList.add(entryList.size - nonBikesCount, BikeMenuEntry(it));
        }
        notifyDataSetChanged()
    }

    override fun isEmpty(): Boolean {
        return entryList.isEmpty();
    }

    override fun areAllItemsEnabled(): Boolean {
        return true;
    }

    override fun getCount(): Int {
        var count = 0;
        entryList.forEach {
            // Counts rows across all entries, not the number of entries.
            count += it.count();
        }
        return count;
    }

    override fun getItem(position: Int): Any {
        var offset = 0;
        entryList.forEach {
            // Example: with entries of 3 rows and 1 row, position 3 passes the first entry (offset
            // becomes 3) and maps to element 0 of the second.
            if (offset + it.count() > position) {
                return it.element(position - offset);

            }
            offset += it.count();
        }
        // Reached only when position is at or beyond getCount.
        return StaticMenuEntry("Nix da", -9999);
    }

    override fun getItemId(position: Int): Long {
        return position.toLong();
    }

    override fun getViewTypeCount(): Int {
        // Android expects getItemViewType to return values from 0 up to this count minus one.
        return 3;
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val entry = getItem(position)
        // Each call inflates a new view and picks its layout by the runtime type of the row's
        // item. isGrid switches bike and static entries to grid layouts.
        val v = if (entry is BikeMenuEntry) {
            val view = inflater.inflate(
                if (isGrid) R.layout.grid_main_bike_group else R.layout.menu_main_bike_group,
                null
            )
            view.findViewById<TextView>(R.id.text).text = entry.getName();
            view;
        } else if (entry is StaticMenuEntry) {
            val view =
                inflater.inflate(if (isGrid) R.layout.grid_main_simple else R.layout.menu_main_simple, null)
            if (isGrid && entry.id == INVENTORY_ID) {
                Glide.with(context)
                    .load(R.drawable.ic_inventory)
                    .into(view.findViewById<ImageView>(R.id.image))
            }
            view.findViewById<TextView>(R.id.text).text = entry.getName();
            view
        } else if (entry is Setup) {
            val view = inflater.inflate(R.layout.menu_main_bike_item, null)
            view.findViewById<TextView>(R.id.text).text = entry.name;
            view;
        } else if (entry is BikeAndSetups) {
            val view = inflater.inflate(R.layout.menu_main_bike_item, null)
            // A BikeAndSetups row shows the fixed to-do title rather than data from the item.
            view.findViewById<TextView>(R.id.text).text = context.getString(R.string.todo_title);
            view;
        } else {
            val view = inflater.inflate(R.layout.menu_main_simple, null)
            view.findViewById<TextView>(R.id.text).text = entry.toString();
            view;
        }
        // Every layout chosen above must contain a TextView with id text, because this line looks
        // it up on all of them.
        v.findViewById<TextView>(R.id.text).setTypeface(null, if(entry == selectedObject) Typeface.BOLD else Typeface.NORMAL);
        return v;
    }

    override fun getItemViewType(position: Int): Int {
        var offset = 0;
        entryList.forEach {
            if (offset + it.count() > position) {
                return it.viewType(position - offset);
            }
            offset += it.count();
        }
        // Positions beyond all entries fall back to type 0.
        return 0;
    }

    override fun isEnabled(position: Int): Boolean {
        return true;
    }

    fun notifyDataSetChanged(){
        observers.forEach { it.onChanged(); }
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        // A null observer makes the !! throw, both here and in unregister.
        observers.add(observer!!);
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        observers.remove(observer!!);
    }

    override fun hasStableIds(): Boolean {
        return true;
    }

    /**
     * Searches the setups of each bike entry by equality and returns the first bike that contains
     * the given setup, or null when none does.
     */
    fun getBikeOf(setup: Setup): Bike? {
        entryList.forEach {
            if (it is BikeMenuEntry) {
                it.bike.setups.forEach { s ->
                    if (s == setup) {
                        return it.bike.bike;
                    }
                }
            }
        }
        return null;
    }
}
