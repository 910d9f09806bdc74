/*
 * Shows one bike setup as three cards (fork, shock, misc), each with a ListView driven by its own
 * SetupListAdapter, an edit/save button and an add-line button. A setup id from the saved state or
 * the arguments goes to SetupPageModel. Each time its setup LiveData emits, the fragment builds
 * three new adapters, sizes the lists and shows the scroll view. Changes come back through the
 * adapter callbacks, the card buttons or the approve action, and all of them end in saveItems.
 * That method sends the items of all three adapters to the view model together. Edit state lives
 * in two places, the view model's editMode flag and each adapter's own editMode, and the
 * update*Fabs methods keep the button icons in step with the adapters.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.floatingactionbutton.FloatingActionButton

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.Util
import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.model.SetupPageModel
import net.prilevex.eagleeye.mybikesetup.model.adapter.SetupListAdapter
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class SetupFragment : MainPageFragmetInterface()  {

    /**
     * Assigned in onActivityCreated. The back key and menu callbacks read it, so they must not run
     * before that assignment.
     */
    private lateinit var viewModel: SetupPageModel
    private var cellEdit = false
    /**
     * The adapters stay null until the first setup emission, and each build replaces them. Every
     * use goes through ?., so a call made before the first emission does nothing.
     */
    private var forkAdapter : SetupListAdapter? = null
    private var shockAdapter : SetupListAdapter? = null
    private var miscAdapter: SetupListAdapter? = null
    private var forkVisibility = View.GONE
    private var shockVisibility = View.GONE
    private var miscVisibility = View.GONE
    /**
     * All three cards use the same view ids (forkFab, forkAddfab), so each button is looked up
     * inside its own card view.
     */
    private lateinit var forkFab :FloatingActionButton
    private lateinit var shockFab :FloatingActionButton
    private lateinit var miscFab :FloatingActionButton
    private lateinit var forkAddfab :FloatingActionButton
    private lateinit var shockAddfab :FloatingActionButton
    private lateinit var miscAddfab :FloatingActionButton

    /**
     * Returns true when the back press was used here. Leaving global edit mode comes first; the
     * editMode observer then clears the adapters' flags. Otherwise, an adapter in edit mode or
     * with a single-line edit is switched out of editing without calling saveItems.
     */
    override fun onBackKeyPressed(): Boolean {
        // editMode must already hold a value; a null value would throw here.
        if (viewModel.editMode.value!!) {
            // drop keyboard
            viewModel.editMode.value = false
            return true
        }

        if (forkAdapter?.hasSingleLineEdit() == true || forkAdapter?.editMode == true ||
                       shockAdapter?.hasSingleLineEdit() == true || shockAdapter?.editMode == true ||
                       miscAdapter?.hasSingleLineEdit() == true || miscAdapter?.editMode == true)
        {
            forkAdapter?.editMode = false
            shockAdapter?.editMode = false
            miscAdapter?.editMode = false
            updateForkFabs()
            updateShockFabs()
            updateMiscFabs()
            // Each list's height is fixed by setListViewHeightBasedOnChildren, so it is
            // re-measured after the mode change to match the rows now shown.
            val cardView1 = this.requireView().findViewById<View>(R.id.cardView1)
            val view1 = cardView1.findViewById(R.id.forkSetupItemsList) as ListView

            val cardView2 = this.requireView().findViewById<View>(R.id.cardView2)
            val view2 = cardView2.findViewById(R.id.forkSetupItemsList) as ListView

            val cardView3 = this.requireView().findViewById<View>(R.id.cardView3)
            val view3 = cardView3.findViewById(R.id.forkSetupItemsList) as ListView

            setListViewHeightBasedOnChildren(view1)
            setListViewHeightBasedOnChildren(view2)
            setListViewHeightBasedOnChildren(view3)
            return true;
        }
        return false;
    }

    /**
     * Edit and duplicate are shown only outside edit mode and approve only inside it. The editMode
     * observer calls invalidateOptionsMenu so that this method runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_setup_toolbar, menu)

        val actionEdit = menu.findItem(R.id.action_edit)
        actionEdit?.isVisible = !viewModel.editMode.value!!

        val actionApprove = menu.findItem(R.id.action_approve)
        actionApprove?.isVisible = viewModel.editMode.value!!

        val actionDup = menu.findItem(R.id.action_duplicate)
        actionDup?.isVisible = !viewModel.editMode.value!!

        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Approve clears the global edit flag and then saves the items from all three adapters.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_edit -> {
                viewModel.editMode.value = true
                return true
            }
            R.id.action_approve -> {
                viewModel.editMode.value = false
                saveItems()
                return true
            }
            R.id.action_duplicate -> duplicateSetup()
            R.id.action_delete_element -> {
                // Asks for confirmation first. On OK the view model deletes the setup, and the
                // fragment is popped with the current setup, which must be loaded because of the
                // !! on its value.
                AlertDialog.Builder(this.context!!)
                    .setMessage(getString(R.string.dialog_delete_setup_title))
                    .setPositiveButton(android.R.string.ok)
                    { _, _ ->
                        viewModel.killMySelf()
                        popFragmentBack(viewModel.setup.value!!)
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> }
                    .show()
                return true
            }
            R.id.action_rename -> {
                renameSetup()
                return true
            }
            else -> return false
        }
        return false
    }



    /**
     * Only inflates the layout. All wiring waits for onActivityCreated, where requireView can be
     * used.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setup, container, false)
    }

    /**
     * The order matters: content stays hidden, the cards get their labels and images, the buttons
     * are wired, and only then is the view model created. initMe needs the view model, and the
     * observers are bound to viewLifecycleOwner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)
        // first hide everything ...

        val scrollView = requireView().findViewById<View>(R.id.scrollView) as ScrollView
        // The scroll view stays hidden until the setup observer first fills the lists.
        scrollView.visibility = View.GONE

        val scardView1 = this.requireView().findViewById<View>(R.id.cardView1)
        val sview1 = scardView1.findViewById(R.id.textView1) as TextView
        sview1.setText(R.string.fragment_setupname_fork)

        val scardView2 = this.requireView().findViewById<View>(R.id.cardView2)
        val sview2 = scardView2.findViewById(R.id.textView1) as TextView
        sview2.setText(R.string.fragment_setupname_shock)

        val scardView3 = this.requireView().findViewById<View>(R.id.cardView3)
        val sview3 = scardView3.findViewById(R.id.textView1) as TextView
        sview3.setText(R.string.fragment_setupname_misc)

        val icardView1 = this.requireView().findViewById<View>(R.id.cardView1)
        val iview1 = icardView1.findViewById(R.id.image1) as ImageView
        iview1.setImageResource(R.drawable.setup_fork)

        val icardView2 = this.requireView().findViewById<View>(R.id.cardView2)
        val iview2 = icardView2.findViewById(R.id.image1) as ImageView
        iview2.setImageResource(R.drawable.setup_shock)

        val icardView3 = this.requireView().findViewById<View>(R.id.cardView3)
        val iview3 = icardView3.findViewById(R.id.image1) as ImageView
        iview3.setImageResource(R.drawable.setup_misc)

        val cardView1 = this.requireView().findViewById<View>(R.id.cardView1)
        val view1 = cardView1.findViewById(R.id.forkSetupItemsList) as ListView

        val cardView2 = this.requireView().findViewById<View>(R.id.cardView2)
        val view2 = cardView2.findViewById(R.id.forkSetupItemsList) as ListView

        val cardView3 = this.requireView().findViewById<View>(R.id.cardView3)
        val view3 = cardView3.findViewById(R.id.forkSetupItemsList) as ListView

        forkFab   = this.requireView().findViewById<View>(R.id.cardView1).findViewById(R.id.forkFab) as FloatingActionButton
        forkAddfab= this.requireView().findViewById<View>(R.id.cardView1).findViewById(R.id.forkAddfab) as FloatingActionButton
        // While the card is editing, a tap saves, and saveItems also ends edit mode on all three
        // adapters. Otherwise the flag is not true, so `editMode != true` gives true and turns
        // editing on. For example, false != true gives true. The icon is then refreshed.
        forkFab.setOnClickListener {
            if (forkAdapter?.editMode == true) {
                saveItems()
            }
            else {
                forkAdapter?.editMode = forkAdapter?.editMode != true
            }
            updateForkFabs()
        }
        // The list height is fixed rather than scrolling inside the ScrollView, so it is
        // re-measured after each new line.
        forkAddfab.setOnClickListener {
            forkAdapter?.addLine()
            setListViewHeightBasedOnChildren(view1)
        }

        shockFab   = this.requireView().findViewById<View>(R.id.cardView2).findViewById(R.id.forkFab) as FloatingActionButton
        shockAddfab= this.requireView().findViewById<View>(R.id.cardView2).findViewById(R.id.forkAddfab) as FloatingActionButton
        shockFab.setOnClickListener {
            if (shockAdapter?.editMode == true) {
                saveItems()
            }
            else {
                shockAdapter?.editMode = shockAdapter?.editMode != true
            }
            updateShockFabs()
        }
        shockAddfab.setOnClickListener {
            shockAdapter?.addLine()
            setListViewHeightBasedOnChildren(view2)
        }

        miscFab   = this.requireView().findViewById<View>(R.id.cardView3).findViewById(R.id.forkFab) as FloatingActionButton
        miscAddfab= this.requireView().findViewById<View>(R.id.cardView3).findViewById(R.id.forkAddfab) as FloatingActionButton
        miscFab.setOnClickListener {
            if (miscAdapter?.editMode == true) {
                saveItems()
            }
            else {
                miscAdapter?.editMode = miscAdapter?.editMode != true
            }
            updateMiscFabs()
        }
        miscAddfab.setOnClickListener {
            miscAdapter?.addLine()
            setListViewHeightBasedOnChildren(view3)
        }

        // Scoped to this fragment, so the same model instance is returned while the fragment's
        // ViewModelStore lives.
        viewModel = ViewModelProviders.of(this).get(SetupPageModel::class.java)
        initMe(savedInstanceState)

        // observe changes

        viewModel.title.observe(viewLifecycleOwner, Observer<String> { t ->
            activity?.title = t
        })

        // A new emission is ignored while any adapter has a single-line edit open. Otherwise all
        // three adapters are rebuilt from the fork, shock and misc lists of the new setup. The
        // edit-mode flags are not copied onto the new adapters here.
        viewModel.setup.observe(viewLifecycleOwner, Observer<Setup> { t ->
            if (forkAdapter?.hasSingleLineEdit() == true ||
                shockAdapter?.hasSingleLineEdit() == true||
                miscAdapter?.hasSingleLineEdit() == true)
                return@Observer

            // The callback runs when the adapter reports a change. When modified is true, it
            // refreshes the menu and saves all three lists at once.
            forkAdapter = SetupListAdapter(t.forkSetups,t, R.array.fork_setupitems) { modified ->
                if (modified) {
                    activity?.invalidateOptionsMenu()
                    saveItems()
                }
            }
            view1.adapter = forkAdapter

            shockAdapter = SetupListAdapter(t.shockSetups,t, R.array.shock_setupitems) { modified ->
                if (modified) {
                    activity?.invalidateOptionsMenu()
                    saveItems()
                }
            }
            view2.adapter = shockAdapter

            miscAdapter = SetupListAdapter(t.miscSetups,t, R.array.misc_setupitems) { modified ->
                if (modified) {
                    activity?.invalidateOptionsMenu()
                    saveItems()
                }
            }
            view3.adapter = miscAdapter

            setListViewHeightBasedOnChildren(view1)
            setListViewHeightBasedOnChildren(view2)
            setListViewHeightBasedOnChildren(view3)
            // The first emission reveals the content hidden at the start of onActivityCreated.
            val scrollView = requireView().findViewById<View>(R.id.scrollView) as ScrollView
            scrollView.visibility = View.VISIBLE
        })

        // Copies the global flag onto every adapter and refreshes the menu and buttons. On leaving
        // edit mode, it hides the keyboard, using cardView1 as the anchor view.
        viewModel.editMode.observe(viewLifecycleOwner, Observer<Boolean> { t -> run {
            forkAdapter?.editMode = t
            shockAdapter?.editMode = t
            miscAdapter?.editMode = t
            activity?.invalidateOptionsMenu()
            updateForkFabs()
            updateShockFabs()
            updateMiscFabs()
            if (!t) {
                val cardView1 = this.requireView().findViewById<View>(R.id.cardView1)
                Util.hideKeyboard(cardView1, this.context!!)
            }
        }})
    }

    /**
     * Saved state is used before the arguments. With no bundle or no SETUP_ID key, no setup id is
     * passed to the view model here.
     */
    override fun initMe(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: this.arguments

        if (null != bundle) {
            val containsKey = bundle.containsKey(SETUP_ID);
            if (containsKey)
                viewModel.setSetupId(bundle.getInt(SETUP_ID), this)
        }
    }

    companion object {
        const val SETUP_ID = "setupid"

        fun newInstance(): SetupFragment {
            return SetupFragment()
        }

        /**
         * Only the setup id is written to the bundle. setup.id must be non-null, because the !!
         * throws on null.
         */
        fun createBundle(bike: Bike, setup : Setup): Bundle {
            val bundle = Bundle()
            bundle.putInt(SETUP_ID,setup.id!!)
            return bundle

        }
    }

    // ****************************************************************************************
    //
    // list view helper
    //
    // **************************************************************************************
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        // Measures every row through one recycled view passed back into getView and adds up the
        // heights. It then sets that total, plus one divider per row, as the list's fixed height.
        // Example: three rows of 48 px with a 2 px divider give 144 + 3·2 = 150.
        val listAdapter = listView.adapter ?: // pre-condition
                return

        val desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.UNSPECIFIED)
        var totalHeight = 0
        var view: View? = null
        for (i in 0 until listAdapter.count) {
            view = listAdapter.getView(i, view, listView)
            if (i == 0)
                // Only the first view returned gets layout params here before it is measured.
                view!!.layoutParams = ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT)

            view!!.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += view.measuredHeight
        }
        val params = listView.getLayoutParams()
        // The divider term uses the row count, so n rows add n dividers.
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count)
        listView.setLayoutParams(params)
        listView.requestLayout()
    }

    /**
     * A null adapter counts as not editing: the button shows the edit icon and the add button is
     * hidden. The same rule holds for the two methods below.
     */
    fun updateForkFabs() {
        if (forkAdapter?.editMode == true) {
            forkFab.setImageResource(R.drawable.ic_save)
            forkAddfab.visibility = View.VISIBLE
        }
        else {
            forkFab.setImageResource(R.drawable.ic_edit)
            forkAddfab.visibility = View.GONE
        }
    }

    fun updateShockFabs() {
        if (shockAdapter?.editMode == true) {
            shockFab.setImageResource(R.drawable.ic_save)
            shockAddfab.visibility = View.VISIBLE
        }
        else {
            shockFab.setImageResource(R.drawable.ic_edit)
            shockAddfab.visibility = View.GONE
        }
    }

    fun updateMiscFabs() {
        if (miscAdapter?.editMode == true) {
            miscFab.setImageResource(R.drawable.ic_save)
            miscAddfab.visibility = View.VISIBLE
        }
        else {
            miscFab.setImageResource(R.drawable.ic_edit)
            miscAddfab.visibility = View.GONE
        }
    }

    /**
     * A null is passed for any adapter not yet built. The method ends edit mode on the adapters
     * only; the view model's editMode is left as it is. It needs an attached view and context.
     */
    fun saveItems() {
        viewModel.save(
            forkAdapter?.getItemsToSave(),
            shockAdapter?.getItemsToSave(),
            miscAdapter?.getItemsToSave())
        val cardView1 = this.requireView().findViewById<View>(R.id.cardView1)
        Util.hideKeyboard(cardView1, this.context!!)
        forkAdapter?.editMode = false
        shockAdapter?.editMode = false
        miscAdapter?.editMode = false
        updateForkFabs()
        updateShockFabs()
        updateMiscFabs()
    }

    fun duplicateSetup() {
        // Passes both the context and this fragment to the view model.
        viewModel.duplicateSetup(this.context!!,this)
    }

    /**
     * The text box starts with the current title. The positive listener is null at build time and
     * is set in onShow so that the button's own handler runs. With blank input the dialog
     * therefore stays open.
     */
    fun renameSetup() {
        val builder = AlertDialog.Builder(this.context!!)
        builder.setTitle(getString(R.string.dialog_setupname))
        val viewInflated = LayoutInflater.from(this.context!!).inflate(R.layout.inputdialog, null )
        val input = viewInflated.findViewById<View>(R.id.edit) as EditText
        input.setText(viewModel.title.value)
        builder.setView(viewInflated)

        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }

        builder.setPositiveButton(android.R.string.ok,null)
        val dialog = builder.create()
        dialog.setOnShowListener { _ ->
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (!input.text.toString().isBlank()) {
                    dialog.dismiss()
                    // The name is stored as typed, without trimming, and written straight through
                    // bikesService.update, not through the view model.
                    val mySetup = viewModel.setup.value!!;
                    mySetup.name = input.text.toString()
                    DatabaseService.getDatabase(this.context!!).bikesService.update(mySetup)
                }
            }
        }
        dialog.show()
    }
}
