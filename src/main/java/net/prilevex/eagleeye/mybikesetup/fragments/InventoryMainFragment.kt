/*
 * Shows the inventory as an expandable, grouped list and opens an edit screen to view, create,
 * duplicate or delete items. Each emission of the view model's inventoryItems builds a fresh
 * InventoryListAdapter. Expansion and scroll position live in an in-memory Bundle: it is written
 * on stop and before context actions, then reapplied after the next emission. A speed-dial action
 * starts a barcode scan whose code is looked up through ShopIntegration off the main thread, and
 * the first hit opens a prefilled edit screen. Whether details open in a side container or through
 * navigateTo depends on the inflated layout.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.internal.NavigationMenu
import com.google.zxing.integration.android.IntentIntegrator

import io.github.yavski.fabspeeddial.FabSpeedDial
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.model.InventoryMainViewModel
import net.prilevex.eagleeye.mybikesetup.model.adapter.InventoryListAdapter
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService
import net.prilevex.eagleeye.mybikesetup.services.ShopIntegration

class InventoryMainFragment : MainPageFragmetInterface() {

    /**
     * True only when the inflated layout contains item_detail_container. It is set in
     * onActivityCreated and picks which path navigateToDetail takes.
     */
    var detailView = false

    /**
     * Held only in this instance and never written to savedInstanceState. Key "openState" holds
     * one expanded flag per group; key "first" holds the first visible flat list position.
     */
    private val expansionState = Bundle()
    private lateinit var viewModel: InventoryMainViewModel
    /**
     * Keeps the latest EAN lookup subscription so onDestroy can dispose it.
     */
    private var search: Disposable? = null
    lateinit var listAdapter: InventoryListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("TestTag", "onCreate")
    }


    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        Log.i("TestTag", "onAttachFragment")
    }

    /**
     * Saving here captures the list as the user left it, so it can be restored when the view is
     * rebuilt and the list data arrives again.
     */
    override fun onStop() {
        super.onStop()
        Log.i("TestTag", "onStop")
        saveExpansionState()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("TestTag", "onDestroy")
        // A search still running when the page is left would answer a fragment without a context.
        search?.dispose()
    }

    override fun onDetach() {
        super.onDetach()
        Log.i("TestTag", "onDetach")
    }

    override fun onStart() {
        super.onStart()
        Log.i("TestTag", "onStart")

    }

    override fun onPause() {
        super.onPause()
        Log.i("TestTag", "onDetach")
    }

    override fun onResume() {
        super.onResume()
        Log.i("TestTag", "onResume")
    }

    override fun initMe(savedInstanceState: Bundle?) {
    }

    override fun onBackKeyPressed(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_inventory_main, container, false)
    }

    /**
     * The observer is registered before viewModel.load is called at the end, so the first emission
     * already finds it in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.detailView = this.requireView().findViewById<FrameLayout>(R.id.item_detail_container) != null

        viewModel = ViewModelProviders.of(this).get(InventoryMainViewModel::class.java)
        // This lets a long press call onCreateContextMenu with an ExpandableListContextMenuInfo
        // that carries the packed group and child position.
        registerForContextMenu(requireView().findViewById<ExpandableListView>(R.id.list))
        viewModel.inventoryItems.observe(viewLifecycleOwner, Observer<List<InventoryItem>> {

            // A new adapter starts with every group collapsed, so the saved flags are reapplied
            // below. For example, saved flags [true, false, true] with only 2 groups now expand
            // group 0 alone; index 2 fails the groupCount check and is skipped.
            listAdapter =
                InventoryListAdapter(it, requireContext())
            requireView().findViewById<ExpandableListView>(R.id.list).setAdapter(listAdapter)
            if (expansionState.containsKey("openState")) {
                for (i in expansionState.getBooleanArray("openState")!!.withIndex()) {
                    if (i.value == true && i.index < listAdapter.groupCount)
                        requireView().findViewById<ExpandableListView>(R.id.list).expandGroup(i.index)
                }
                // The saved value comes from getFirstVisiblePosition, a flat position that counts
                // expanded children. It is restored after the groups are expanded so it points at
                // the same row.
                requireView().findViewById<ExpandableListView>(R.id.list)
                    .setSelection(expansionState.getInt("first"))
            }
        })

        requireView().findViewById<FabSpeedDial>(R.id.fabSd)
            .setMenuListener(object : SimpleMenuListenerAdapter() {
                override fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
                    return when (menuItem?.itemId) {
                        R.id.inventoryScanBarcode -> {
                            openBarcodeScanner()
                            true

                        }
                        R.id.inventoryEdit -> {
                            navigateToDetail(null, true)
                            true
                        }
                        else -> {
                            super.onMenuItemSelected(menuItem)
                        }
                    }

                }

                // Returning true lets the speed-dial menu open with its items unchanged.
                override fun onPrepareMenu(navigationMenu: NavigationMenu?): Boolean {
                    return true
                }
            })



        // Reads from the adapter currently set on the list. Because navigateToDetail defaults
        // editModel to false, a tap opens the item for viewing.
        requireView().findViewById<ExpandableListView>(R.id.list).setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            val item = listAdapter.groupedItems[groupPosition].items[childPosition]
            navigateToDetail(item)
            true
        }

        viewModel.load(viewLifecycleOwner)
    }

    /**
     * Called from onStop, before each context action and after a group is removed. Each call
     * overwrites the previous snapshot.
     */
    fun saveExpansionState() {

        if (requireView().findViewById<ExpandableListView>(R.id.list) == null) {
            return
        }
        // nothing to save before the list of this view was loaded (the adapter may be left from
        // an earlier visit)
        if (!::listAdapter.isInitialized || requireView().findViewById<ExpandableListView>(R.id.list).expandableListAdapter == null) {
            return
        }
        // The array is sized to the current group count. If the next emission brings fewer groups,
        // the restore loop ignores the extra entries.
        val openExpands: BooleanArray = BooleanArray(listAdapter.groupCount)

        for (i in 0 until listAdapter.groupCount) {
            openExpands[i] =
                requireView().findViewById<ExpandableListView>(R.id.list).isGroupExpanded(i)
        }
        expansionState.putBooleanArray("openState", openExpands)
        expansionState.putInt(
            "first",
            requireView().findViewById<ExpandableListView>(R.id.list).getFirstVisiblePosition()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The scanner's parse returns null for request codes that are not its own, so other
        // results pass through untouched. A cancelled or empty scan has no contents and is
        // ignored.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null) {
            if (result.contents == null || result.contents.equals("")) {
                return
            }
            this.searchByEan(result.contents)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        if (v.id != requireView().findViewById<ExpandableListView>(R.id.list).id) {
            return
        }
        // Child rows get duplicate, edit and delete entries. Group header rows get only a group
        // delete. The ids come from the companion object and are matched again in
        // onContextItemSelected.
        if (menuInfo is ExpandableListView.ExpandableListContextMenuInfo) {
            val type = ExpandableListView.getPackedPositionType(menuInfo.packedPosition)
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                menu.setHeaderTitle(getString(R.string.inventory_menu_title))
                menu.add(0, MENU_ITEM_DUPLICATE, 0, getString(R.string.inventory_menu_duplicate))
                menu.add(0, MENU_ITEM_EDIT, 1, R.string.menu_edit)
                menu.add(0, MENU_ITEM_DELETE, 2, getString(R.string.menu_delete))
            } else {
                menu.setHeaderTitle(getString(R.string.inventory_menu_group_title))
                menu.add(0, MENU_ITEM_GROUP_DELETE, 2, getString(R.string.menu_delete))

            }
        }

    }

    override fun onContextItemSelected(menuItem: MenuItem): Boolean {


        if (menuItem.menuInfo is ExpandableListView.ExpandableListContextMenuInfo) {
            val info = (menuItem.menuInfo as ExpandableListView.ExpandableListContextMenuInfo)
            // For a group row the child position is -1. It is only read in the branches for
            // child-only menu entries.
            val groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition)
            val childPos = ExpandableListView.getPackedPositionChild(info.packedPosition)

            // Saved before any action, so the state is already stored if the action navigates away
            // or changes the data.
            saveExpansionState()
            when {
                menuItem.itemId == MENU_ITEM_EDIT -> {
                    val item = listAdapter.groupedItems[groupPos].items[childPos]
                    navigateToDetail(item, true)
                }
                menuItem.itemId == MENU_ITEM_DUPLICATE -> {
                    val item = listAdapter.groupedItems[groupPos].items[childPos]
                    // The copy is built with a null id, so the insert creates a separate record
                    // with the same fields.
                    DatabaseService.getDatabase(requireContext()).inventoryService
                        .insert(InventoryItem(null, item.manufacturer, item.category, item.model, item.status, item.ean, item.imageUrl))
                }
                menuItem.itemId == MENU_ITEM_DELETE -> {
                    val item = listAdapter.groupedItems[groupPos].items[childPos]
                    // Nothing is deleted until OK is pressed. Cancel only closes the dialog.
                    AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.inventory_delete_title) + item.model)
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            DatabaseService.getDatabase(requireContext()).inventoryService.delete(item)
                            popFragmentBack(item)
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->

                        }
                        .show();
                }
                menuItem.itemId == MENU_ITEM_GROUP_DELETE -> {
                    // The group object is captured now, so the dialog still removes and deletes
                    // this exact group even if the adapter's list changes before OK is pressed.
                    val group = listAdapter.groupedItems[groupPos]
                    AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.inventory_delete_group_title) + group.name)
                        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            listAdapter.groupedItems.remove(group)
                            // The list is told first, so its expanded groups follow their ids to
                            // the new positions before the flags are saved.
                            listAdapter.notifyDataSetChanged()
                            saveExpansionState()
                            // The database delete runs after the adapter and saved state are
                            // updated, so the list shows the removal without waiting for new data.
                            DatabaseService.getDatabase(requireContext()).inventoryService.delete(group)
                            popFragmentBack(group)
                        }
                        .setNegativeButton(android.R.string.cancel) { dialog, which ->

                        }
                        .show();
                }
            }

            return true
        }
        return super.onContextItemSelected(menuItem)
    }

    /**
     * There are three cases. A null item means a blank new entry in edit mode. An item with an id
     * passes only its id and category, plus the requested mode. An item without an id, such as a
     * shop search hit, passes all its fields for a prefilled new entry and always uses edit mode.
     */
    private fun navigateToDetail(item: InventoryItem?, editModel : Boolean = false) {
        val bundle = Bundle()
       if (item == null) {
           bundle.putBoolean(InventoryEditFragment.EDIT_MODE, true)
       }
        else if (item.id != null) {
            bundle.putInt(InventoryEditFragment.INVENTORY_ID, item.id!!)
            bundle.putString("category", item.category)
           bundle.putBoolean(InventoryEditFragment.EDIT_MODE, editModel)

        } else {
            bundle.putBoolean(InventoryEditFragment.EDIT_MODE, true)
            bundle.putString("category", item.category)
            bundle.putString("ean", item.ean)
            bundle.putString("imageUrl", item.imageUrl)
            bundle.putString("manufacturer", item.manufacturer)
            bundle.putString("model", item.model)
            bundle.putInt("status", item.status)
        }


        // In two-pane layouts the detail replaces whatever fragment is in the side container.
        // Otherwise the edit screen is navigated to as its own page.
        if (this.detailView) {
            val detail = InventoryEditFragment()
            detail.setArguments(bundle)
            requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.item_detail_container, detail)
                .commit()
        } else {
            // Only a null item gets the "new" title. A scanned hit without an id still gets the
            // edit title.
            val headerResId = if (item == null) R.string.inventory_edit_title_new else R.string.inventory_edit_title_edit
            this.navigateTo(InventoryEditFragment::class.java, getString(headerResId), "", true, bundle)
        }
    }




    companion object {
        /**
         * Values 10 to 13 identify context menu entries. They are used both when adding the
         * entries and when matching the selected one.
         */
        val MENU_ITEM_EDIT = 10
        val MENU_ITEM_DELETE = 11
        val MENU_ITEM_GROUP_DELETE = 12
        val MENU_ITEM_DUPLICATE = 13

        fun newInstance() = InventoryMainFragment()
    }


    /**
     * subscribeOn moves the shop search onto an IO thread, and observeOn delivers both callbacks
     * on the main thread, where dialogs can be shown. An empty result shows the no-result dialog;
     * otherwise only the first hit is used.
     */
    private fun searchByEan(ean: String) {

        search = ShopIntegration().search(ean)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                if (it.count() == 0) {
                    val dlgAlert = AlertDialog.Builder(requireContext())
                    dlgAlert.setTitle(getString(R.string.inventory_no_result_title))
                    dlgAlert.setMessage(getString(R.string.inventory_no_result_message))
                    dlgAlert.create().show()
                } else {
                    navigateToDetail(it[0])
                }
            }, {
                // On failure the exception message is appended to the error text and shown in a
                // dialog.
                val dlgAlert = AlertDialog.Builder(requireContext())
                dlgAlert.setTitle(getString(R.string.error_dialog_title))
                dlgAlert.setMessage(getString(R.string.error_dialog_message) + it.message + ")")

                dlgAlert.create().show()
            })
    }

    private fun openBarcodeScanner() {
        // forSupportFragment sends the scan result back to this fragment's onActivityResult rather
        // than the activity's.
        IntentIntegrator.forSupportFragment(this).initiateScan()
    }
}
