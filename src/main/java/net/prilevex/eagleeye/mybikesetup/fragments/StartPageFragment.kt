/*
 * Start page that shows a grid of menu entries from MainMenuListAdapter.
 * StartPageViewModel.bikesAndSetups feeds the bike entries, and each emitted list goes straight to
 * the adapter. A tap looks up the entry at the tapped position and picks a navigateTo call by its
 * type. A bike with setups opens SetupFragment on its first setup with the back-stack flag set.
 * Static entries open the spring calculator or the inventory. The page changes only through the
 * listeners registered on the base class.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.model.StartPageViewModel
import net.prilevex.eagleeye.mybikesetup.model.adapter.MainMenuListAdapter
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.BikeMenuEntry
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.StaticMenuEntry

class StartPageFragment : MainPageFragmetInterface() {

    companion object {
        fun newInstance(): StartPageFragment {
            return StartPageFragment()
        }
    }

    private lateinit var menuListAdater: MainMenuListAdapter
    private lateinit var viewModel: StartPageViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_startpage, container, false)
    }

    override fun initMe(savedInstanceState: Bundle?) { }

    override fun onBackKeyPressed(): Boolean {
        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(StartPageViewModel::class.java)

        // Must be set before the observer below is attached. Otherwise setBikes would reach an
        // uninitialised lateinit property and throw.
        menuListAdater = MainMenuListAdapter(this.requireContext(), true)

        this@StartPageFragment.requireView().findViewById<GridView>(R.id.gridview).adapter = menuListAdater
        this@StartPageFragment.requireView().findViewById<GridView>(R.id.gridview).setOnItemClickListener (object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                v: View?,
                position: Int,
                id: Long
            ) {

                // The grid position indexes the adapter's own entries list, so the grid and that
                // list must stay in the same order.
                val menuEntry = menuListAdater.entries[position]

                if (menuEntry is BikeMenuEntry) {
                    // Only the first setup in the list is opened. Its key joins SETUP_FRAGMENT
                    // with the setup id, so setup id 7 gives SETUP_FRAGMENT + "7". The bike goes
                    // as param and the setup as param2.
                    if (menuEntry.bike.setups.size != 0) {
                        menuEntry.bike.setups[0].also { setup ->
                            this@StartPageFragment.navigateTo(
                                SetupFragment::class.java,
                                setup.name,
                                MainActivity.SETUP_FRAGMENT + setup.id.toString(),
                                true,
                                menuEntry.bike.bike,
                                menuEntry.bike.setups[0]
                            )
                        }

                    } else {
                        // A bike without setups opens its to-do list
                        this@StartPageFragment.navigateTo(
                            ToDoFragment::class.java,
                            this@StartPageFragment.getString(R.string.todos_title),
                            MainActivity.TODO_FRAGMENT + menuEntry.bike.bike.id.toString(),
                            false,
                            menuEntry.bike.bike
                        )
                    }

                }

                // Checked separately from the bike case. A StaticMenuEntry whose id matches
                // neither constant below does nothing.
                if (menuEntry is StaticMenuEntry) {
                    when (menuEntry.id) {
                        MainMenuListAdapter.SPRING_CALCULATOR -> this@StartPageFragment.navigateTo(
                            SpringCalculatorFragment::class.java,
                            this@StartPageFragment.getString(R.string.calc_title),
                            MainActivity.SPRING_FRAGMENT
                        )
                        MainMenuListAdapter.INVENTORY_ID -> this@StartPageFragment.navigateTo(
                            InventoryMainFragment::class.java,
                            this@StartPageFragment.getString(R.string.inventory_title),
                            MainActivity.INVENTORY_FRAGMENT
                        )
                    }
                }
            }
        })

        // Each list the view model emits goes to the adapter. The observer is bound to
        // viewLifecycleOwner, so it stops when the view is destroyed.
        viewModel.bikesAndSetups.observe(viewLifecycleOwner, object : Observer<List<BikeAndSetups>> {
            override fun onChanged(bikes: List<BikeAndSetups>) {
                menuListAdater.setBikes(bikes)
            }
        })

    }
}
