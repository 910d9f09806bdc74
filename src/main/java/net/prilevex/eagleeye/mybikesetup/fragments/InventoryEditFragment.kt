/*
 * Provides the screen for editing one inventory entry, using an EditInventoryViewModel whose
 * LiveData fields are mirrored into the form widgets. onActivityCreated attaches all observers,
 * then starts one of three loads chosen from the bundle: a stored entry by id, a prefilled item
 * built from bundle keys, or empty metadata. The save button reads the widgets back into
 * viewModel.save and leaves the screen on success. The shop dial opens shop pages for the view
 * model's current item.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.internal.NavigationMenu

import io.github.yavski.fabspeeddial.FabSpeedDial
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.dialog.MessageBox
import net.prilevex.eagleeye.mybikesetup.model.EditInventoryViewModel
import net.prilevex.eagleeye.mybikesetup.services.ShopIntegration

class InventoryEditFragment : MainPageFragmetInterface() {
    /**
     * Always reports the back key as not handled by this fragment.
     */
    override fun onBackKeyPressed(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_edit_inventory, container, false)
    }

    /**
     * Intentionally empty, because all setup happens in onActivityCreated.
     */
    override fun initMe(savedInstanceState: Bundle?) {}


    /**
     * This runs after onCreateView, so requireView() and viewLifecycleOwner are valid here.
     * Observers tied to viewLifecycleOwner stop when the view is destroyed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Get the ViewModel.
        viewModel = ViewModelProviders.of(this)
            .get(EditInventoryViewModel::class.java)
        // A non-null saved state replaces the arguments entirely, so after recreation the keys are
        // read only from the saved state, into which the base class copies the arguments.
        val bundle: Bundle? = savedInstanceState ?: arguments

        // Create the observer which updates the UI.
        viewModel.manufacturers.observe(viewLifecycleOwner, Observer<List<String>> { names ->
            // Update the UI
            requireView().findViewById<AutoCompleteTextView>(R.id.manufacturerNameField).setAdapter(
                ArrayAdapter<String>(
                    requireContext(),
                    android.R.layout.simple_dropdown_item_1line,
                    names
                )
            )
        })
        viewModel.manufacturer.observe(viewLifecycleOwner, Observer<String?> { name ->
            // Update the UI
            requireView().findViewById<AutoCompleteTextView>(R.id.manufacturerNameField).setText(name)
        })
        viewModel.categories.observe(viewLifecycleOwner, Observer<List<String>> { names ->
            // Update the UI
            requireView().findViewById<AutoCompleteTextView>(R.id.categoryNameField).setAdapter(
                ArrayAdapter<String>(
                    requireContext(),
                    android.R.layout.simple_dropdown_item_1line,
                    names
                )
            )
        })
        viewModel.category.observe(viewLifecycleOwner, Observer<String?> { name ->
            // Update the UI
            requireView().findViewById<AutoCompleteTextView>(R.id.categoryNameField).setText(name)
        })
        viewModel.models.observe(viewLifecycleOwner, Observer<List<String>> { names ->
            // Update the UI
            requireView().findViewById<AutoCompleteTextView>(R.id.modelNameField).setAdapter(
                ArrayAdapter<String>(
                    requireContext(),
                    android.R.layout.simple_dropdown_item_1line,
                    names
                )
            )
        })
        viewModel.model.observe(viewLifecycleOwner, Observer<String?> { name ->
            // Update the UI
            requireView().findViewById<AutoCompleteTextView>(R.id.modelNameField).setText(name)
        })
        // The count is shown as a plain decimal string, so 3 becomes "3".
        viewModel.amount.observe(viewLifecycleOwner, Observer<Int> { amount ->
            // Update the UI
            requireView().findViewById<EditText>(R.id.amountField).setText(amount.toString())
        })
        viewModel.comment.observe(viewLifecycleOwner, Observer<String?> { comment ->
            // Update the UI
            requireView().findViewById<EditText>(R.id.commentField).setText(comment)
        })
        // Status is stored at ten times the star value, so a status of 35 shows 3.5 stars. A null
        // status throws at the !!.
        viewModel.status.observe(viewLifecycleOwner, Observer<Int?> { status ->
            // Update the UI
            requireView().findViewById<RatingBar>(R.id.ratingBar).rating = (status!! / 10f)
        })
        viewModel.image.observe(viewLifecycleOwner, Observer<String?> { url ->
            // Update the UI
            Glide.with(requireContext())
                .load(url)
                .into(requireView().findViewById<ImageView>(R.id.image))
        })
        // Only hidden here, on both load paths, and nothing in this method makes it visible again.
        requireView().findViewById<FabSpeedDial>(R.id.shopButton).visibility = View.GONE
        // An id in the bundle takes priority over any prefill keys, and the entry is loaded from
        // storage by that id.
        if (bundle?.containsKey(INVENTORY_ID) == true) {
            viewModel.loadInventory(viewLifecycleOwner, bundle.getInt(INVENTORY_ID))
        } else {
            requireView().findViewById<FabSpeedDial>(R.id.shopButton).visibility = View.GONE
            // The "category" key alone selects the prefill path. The other string keys then must
            // exist, or the !! throws. A missing "status" reads as 0. The null id marks the item
            // as not yet stored.
            if (bundle?.containsKey("category") == true) {
                viewModel.loadMetadata(viewLifecycleOwner,
                    InventoryItem(
                        null,
                        bundle.getString("manufacturer")!!,
                        bundle.getString("category")!!,
                        bundle.getString("model")!!,
                        bundle.getInt("status"),
                        bundle.getString("ean")!!,
                        bundle.getString("imageUrl")!!
                    )
                )
            } else {
                // With no usable keys the form starts empty, and only the metadata lists are
                // loaded.
                viewModel.loadMetadata(viewLifecycleOwner)
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.saveFab)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Defaults to 0, so an empty or non-numeric field such as "abc" saves an
                    // amount of 0 instead of failing the click.
                    var amount = 0
                    try {
                        amount = requireView().findViewById<EditText>(R.id.amountField).text.toString()
                            .toInt()
                    } catch (e: Exception) {
                        // TODO Behandlung kaputter eingaben
                    }
                    // Arguments are positional: manufacturer, model, then category, followed by
                    // the rating in stars (not the tenfold status) and the amount, 0 when the
                    // field holds no number. Keep this order in line with save's parameters.
                    val ret = viewModel.save(
                        requireView().findViewById<AutoCompleteTextView>(R.id.manufacturerNameField).text.toString(),
                        requireView().findViewById<AutoCompleteTextView>(R.id.modelNameField).text.toString(),
                        requireView().findViewById<AutoCompleteTextView>(R.id.categoryNameField).text.toString(),
                        requireView().findViewById<RatingBar>(R.id.ratingBar).rating,
                        amount,
                        requireView().findViewById<EditText>(R.id.commentField).text.toString()
                    )
                    // On success the fragment pops itself. On failure a dialog is shown and the
                    // typed values stay in the fields.
                    if (ret) {
                        popFragmentBack()
                    } else {
                        MessageBox.showInfoDialog(
                            requireContext(),
                            getString(R.string.inventory_error_save_message))
                    }
                }

            })
        // Each menu entry maps to one shop and passes the view model's current item to it.
        requireView().findViewById<FabSpeedDial>(R.id.shopButton).setMenuListener(object :
            SimpleMenuListenerAdapter() {
            override fun onMenuItemSelected(menuItem: MenuItem?): Boolean {
                val integrator = ShopIntegration()
                when(menuItem?.itemId) {
                    // item.value!! throws if no item has been loaded into the view model yet.
                    R.id.shop_amazon -> integrator.openAmazon(requireContext(), viewModel.item.value!!)
                    R.id.shop_bc -> integrator.openBikeComponents(requireContext(), viewModel.item.value!!)
                    R.id.shop_bike24 -> integrator.openBike24(requireContext(), viewModel.item.value!!)
                    R.id.shop_crc -> integrator.openCRC(requireContext(), viewModel.item.value!!)
                    R.id.shop_hibike -> integrator.openHibike(requireContext(), viewModel.item.value!!)
                    else -> return super.onMenuItemSelected(menuItem)
                }
                return true
            }

            // Returning true lets the dial open its menu unchanged.
            override fun onPrepareMenu(navigationMenu: NavigationMenu?): Boolean {
                return true
            }
        })
    }

    /**
     * Assigned at the start of onActivityCreated, and read later by the observers and click
     * listeners, which only run after that assignment.
     */
    private lateinit var viewModel: EditInventoryViewModel

    companion object{
        /**
         * Bundle keys shared by createBundle and the id check in onActivityCreated.
         */
        public val INVENTORY_ID = "inventory_id"
        public val EDIT_MODE = "edit_mode"
        fun newInstance(): InventoryEditFragment = InventoryEditFragment()
        /**
         * The inventory item must already have an id, because the !! throws for unsaved items. The
         * resulting bundle has no "category" key, so onActivityCreated takes the load-by-id path.
         */
        fun createBundle(inventoryItem: InventoryItem, editMode: Boolean): Bundle {
            val bundle = Bundle()
            bundle.putInt(INVENTORY_ID, inventoryItem.id!!)
            bundle.putBoolean(EDIT_MODE, editMode)
            return bundle
        }
    }

}
