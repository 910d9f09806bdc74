/*
 * Turns a flat list of inventory items into an expandable list grouped by category. Each category
 * gets one header row, and each item gets a row with its manufacturer, model, a star rating and an
 * image. The grouping is built once in init into groupedItems, and every count, getter and view
 * method indexes into that structure by group and child position.
 */
package net.prilevex.eagleeye.mybikesetup.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.bumptech.glide.Glide
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem

class InventoryListAdapter(items: List<InventoryItem>, var context:Context) : BaseExpandableListAdapter() {
    /**
     * Groups keep the order in which each category first appears in the constructor's list.
     */
    var groupedItems:ArrayList<InventoryGroup> = ArrayList<InventoryGroup>()

    override fun getGroup(groupPosition: Int): Any {
        return groupedItems.get(groupPosition).name;
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // getGroup returns the group's name, so the cast to String holds.
        val groupName = getGroup(groupPosition) as String;
        var groupView = convertView;

        // A recycled view is reused as it is; a new one is inflated only when none is passed in.
        if (groupView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
            groupView = inflater.inflate(R.layout.menu_main_bike_group, null);
        }
        val groupNameElement = groupView!!.findViewById<TextView>(R.id.text);
        groupNameElement.text = groupName;

        return groupView;
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true;
    }

    override fun hasStableIds(): Boolean {
        return true;
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groupedItems.get(groupPosition).items.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return groupedItems.get(groupPosition).items.get(childPosition)
    }

    override fun getGroupId(groupPosition: Int): Long {
        // The id is derived from the category name, which is unique among groups because init
        // merges equal names.
        return groupedItems.get(groupPosition).name.hashCode().toLong();
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView;
        if (convertView == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
            convertView = inflater.inflate(R.layout.listitem_inventory, null);
        }
        val lowerText = convertView!!.findViewById<TextView>(R.id.lowerText);
        val topTitle = convertView!!.findViewById<TextView>(R.id.topTitle);
        val ratingBar = convertView!!.findViewById<RatingBar>(R.id.ratingBar);

        val item  = groupedItems.get(groupPosition).items.get(childPosition);
        lowerText.text=item.manufacturer;
        topTitle.text=item.model;
        // Status is divided by ten, so a status of 35 shows 3.5 stars.
        ratingBar.rating = item.status.toFloat()/10;
        // An empty URL loads a bundled drawable instead of a remote image.
        if (item.imageUrl == "") {
            Glide.with(context)
                .load(R.drawable.ic_launcher_background)
                .into(convertView.findViewById<ImageView>(R.id.image))
        } else {
            Glide.with(context)
                .load(item.imageUrl)
                .into(convertView.findViewById<ImageView>(R.id.image))
        }
        return convertView;
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Every item must have a non-null id, or the !! throws.
        return groupedItems.get(groupPosition).items.get(childPosition).id!!.toLong()
    }

    override fun getGroupCount(): Int {
        return groupedItems.size;
    }

    /**
     * For each item, a linear search finds the group with the same category. For example,
     * categories A, B, A give group A holding items one and three, then group B holding item two.
     */
    init {
        for (item in items) {
            var added = false;
            for (g in groupedItems) {
                if (g.name == item.category) {
                    g.items.add(item);
                    added = true;
                    break;
                }
            }
            if (!added) {
                val newGroup = ArrayList<InventoryItem>();
                newGroup.add(item)
                groupedItems.add(InventoryGroup(item.category, newGroup));
            }
        }

    }

    class InventoryGroup(var name:String, var items:ArrayList<InventoryItem>){

    }
}
