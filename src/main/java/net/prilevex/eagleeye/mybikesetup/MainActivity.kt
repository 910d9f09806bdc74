/*
 * Hosts the app's drawer menu, toolbar and bottom navigation, and hands menu and button selections
 * to MainPageModel.navigate through fragmentNavigateTo. onCreate wires the drawer toggle, the menu
 * list adapter with its click and context-menu handlers, and an observer on the model's
 * bikesAndSetups LiveData. If the launching intent carries a data URI, it opens ImportFragment.
 * Each bikes emission goes to bikesLoaded, which refills the adapter and reopens the view named by
 * settingsService.lastFragment. Delete actions confirm in a dialog, delete through the database
 * service and then pop the model's backstack. updateMenuSelection keeps the adapter's selected
 * entry in step with the fragment being shown.
 */
package net.prilevex.eagleeye.mybikesetup

import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.dialog.MessageBox
import net.prilevex.eagleeye.mybikesetup.fragments.ImportFragment
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryEditFragment
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryMainFragment
import net.prilevex.eagleeye.mybikesetup.fragments.MainPageFragmetInterface
import net.prilevex.eagleeye.mybikesetup.fragments.SettingsFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import net.prilevex.eagleeye.mybikesetup.fragments.SpringCalculatorFragment
import net.prilevex.eagleeye.mybikesetup.fragments.StartPageFragment
import net.prilevex.eagleeye.mybikesetup.fragments.ToDoFragment
import net.prilevex.eagleeye.mybikesetup.model.MainPageModel
import net.prilevex.eagleeye.mybikesetup.model.adapter.MainMenuListAdapter
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.BikeMenuEntry
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.StaticMenuEntry
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService
import net.prilevex.eagleeye.mybikesetup.services.FragmentNavigationListener
import net.prilevex.eagleeye.mybikesetup.services.ISettingsService
import net.prilevex.eagleeye.mybikesetup.services.SettingsService
import net.prilevex.eagleeye.mybikesetup.services.ShortcutManager

class MainActivity : AppCompatActivity(), FragmentNavigationListener
{
    companion object {
        val MENU_ITEM_BIKE_DELETE = 1
        val MENU_ITEM_BIKE_EDIT = 2
        var MENU_ITEM_TODO_FRAGMENT_EDIT = 3
        var MENU_ITEM_TODO_FRAGMENT_DELETE = 4
        var MENU_ITEM_ADD_SETUP = 5
        var MENU_ITEM_DELETE_SETUP = 6
        var MENU_ITEM_SETUP_FRAGMENT_EDIT = 7
        var MENU_ITEM_SETUP_FRAGMENT_DELETE = 8

        val INVENTORY_FRAGMENT = "inventory"
        val SPOKES_FRAGMENT = "spokes"
        val SPRING_FRAGMENT = "spring"
        val SETUP_FRAGMENT = "setup_"
        val TODO_FRAGMENT = "todo_"
    }

    // Assigned at the very start of onCreate, before any listener, dialog or bikesLoaded can read
    // it.
    lateinit var settingsService: ISettingsService
    private lateinit var viewModel: MainPageModel
    private lateinit var menuListAdater: MainMenuListAdapter
    var shortcutManager = ShortcutManager()
    // Becomes true only when the exit dialog's OK is pressed, so the repeated onBackPressed call
    // skips the dialog and reaches super.onBackPressed.
    private var exitApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsService = SettingsService.getInstance(application)
        // An "action" extra on the launching intent overwrites lastFragment before any bikes load,
        // so bikesLoaded reopens that view instead of the one stored earlier.
        if (intent.getStringExtra("action") != null){
            val action = intent.getStringExtra("action")
            settingsService.lastFragment = action
        }
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById(R.id.toolbar))
        // The toggle links the drawer to the toolbar's navigation button; syncState makes the
        // button's icon match whether the drawer is open right now.
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        // The model is scoped to this activity, and initMe runs before the listeners and observer
        // below can call into it.
        viewModel = ViewModelProviders.of(this).get(MainPageModel::class.java)
        viewModel.initMe(this)

        menuListAdater = MainMenuListAdapter(applicationContext)
        val lv = findViewById<ListView>(R.id.menuList)
        lv.adapter = menuListAdater
        // Registering the list makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo that carries the row position.
        registerForContextMenu(lv)
        // Selection, as opposed to a click, only switches the selected row's text to bold and
        // never navigates.
        lv.onItemSelectedListener = object : AdapterView.OnItemSelectedListener
        {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long)
            {
                if (view != null){
                    val text = view.findViewById<TextView>(R.id.text)
                    text?.setTypeface(null, Typeface.BOLD)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?)
            {

            }

        }
        lv.onItemClickListener = AdapterView.OnItemClickListener()
        {
            _, _, position, id ->
            val o = menuListAdater.getItem(position)
            if (o is BikeMenuEntry) {
                o.toggleExpand()
                menuListAdater.notifyDataSetChanged()
                return@OnItemClickListener
            } else if (o is Setup) {
                // getBikeOf finds the bike that owns the setup, and the bike and setup go to the
                // model as params and params2.
                fragmentNavigateTo(SetupFragment::class.java,o.name, SETUP_FRAGMENT + o.id.toString(), true, menuListAdater.getBikeOf(o) , o )
            } else if (o is BikeAndSetups) {
                fragmentNavigateTo(ToDoFragment::class.java, getString(R.string.todos_title), TODO_FRAGMENT + o.bike.id.toString(), true, o.bike)
            } else if (o is StaticMenuEntry) {
                if (o.id == MainMenuListAdapter.SPRING_CALCULATOR){
                    fragmentNavigateTo(SpringCalculatorFragment::class.java, getString(R.string.calc_title), SPRING_FRAGMENT)
                } else if (o.id == MainMenuListAdapter.INVENTORY_ID){
                    fragmentNavigateTo(InventoryMainFragment::class.java, getString(R.string.inventory_title), INVENTORY_FRAGMENT)
                }
            }

            menuListAdater.selectedObject = o
        }

        // The observer can fire more than once, so bikesLoaded has to tell the first load apart
        // from later ones.
        viewModel.bikesAndSetups.observe(this, Observer<List<BikeAndSetups>>{
            bikes -> bikesLoaded(bikes)
        });

        // A new bike is added through the model, while settings opens with an empty key. Returning
        // false tells BottomNavigationView not to show the tapped item as selected.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(
                {
                    item -> when (item.itemId) {
                R.id.navigation_newbike -> viewModel.addBikeClicked()
                R.id.navigation_settings -> fragmentNavigateTo(SettingsFragment::class.java, getString(R.string.settings_title), "", true)
            };
                return@setOnNavigationItemSelectedListener false
                });

        // The header logo opens the start page with backstack set to false.
        val logoBtm= findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.mainMenuImage)
        logoBtm.setOnClickListener {
            fragmentNavigateTo(StartPageFragment::class.java, getString(R.string.app_name), "", false)
        }



        // An incoming URI is passed as a string under ImportFragment.URI. Later, bikesLoaded sees
        // ImportFragment on top and does not navigate away from it.
        if (intent != null && intent.getData() != null && intent.getData() != Uri.EMPTY ) {
            val data = intent.getData()

            val b = Bundle()
            b.putString(ImportFragment.URI, data.toString())
            fragmentNavigateTo(ImportFragment::class.java, "Import", "", false, b)
        }

        if (SettingsService.getInstance(this).shoudShowUpdateDialog){
            MessageBox.showStartupInfoDialog(this)
        }
    }

    // Bike rows get edit and delete in group 0 and add-setup in group 1. Setup rows get add-setup
    // and delete-setup. The third argument to add sets the display order, and any other entry gets
    // an empty menu.
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo)


        if (menuInfo is AdapterView.AdapterContextMenuInfo) {
            val position = menuInfo.position
            val o = menuListAdater.getItem(position)

            if (o is BikeMenuEntry) {
                menu.setHeaderTitle(getString(R.string.menu_bike))
                menu.add(0, MENU_ITEM_BIKE_EDIT, 1, R.string.menu_edit)
                menu.add(0, MENU_ITEM_BIKE_DELETE, 2, R.string.menu_delete)

                menu.add(1, MENU_ITEM_ADD_SETUP, 3, getString((R.string.menu_add_setup)))
            } else if (o is Setup) {
                menu.setHeaderTitle(getString(R.string.menu_setup))
                menu.add(0, MENU_ITEM_ADD_SETUP, 1, getString((R.string.menu_add_setup)))
                menu.add(0, MENU_ITEM_DELETE_SETUP, 2, getString((R.string.menu_delete_setup)))
            }
        }
    }

    // The casts assume the row at this position is the same type that onCreateContextMenu built
    // the menu for. For example, MENU_ITEM_BIKE_DELETE is only added for a BikeMenuEntry.
    // Add-setup from a setup row finds the owning bike through getBikeOf.
    override fun onContextItemSelected(item: MenuItem?): Boolean
    {
        if (item?.menuInfo is AdapterView.AdapterContextMenuInfo) {
            val info = item.menuInfo!! as AdapterView.AdapterContextMenuInfo
            val position = info.position
            val o = menuListAdater.getItem(position)
            if (item.itemId == MENU_ITEM_BIKE_DELETE) {
                showDeleteBikeDialog(o as BikeMenuEntry)

                return true
            } else if (item.itemId == MENU_ITEM_BIKE_EDIT) {
                viewModel.showBikePopup((o as BikeMenuEntry).bike.bike)
                return true
            } else if (item.itemId == MENU_ITEM_ADD_SETUP) {
                if (o is Setup){
                    var b = menuListAdater.getBikeOf(o)
                    viewModel.showSetupPopup(b!!)
                }
                else {
                    viewModel.showSetupPopup((o as BikeMenuEntry).bike.bike)
                }
                return  true;
            } else if (item.itemId == MENU_ITEM_DELETE_SETUP) {
                this.showDeleteSetupDialog(o as Setup)
            }

        }

        return super.onContextItemSelected(item)
    }

    // Back is handled in this order. First an open drawer is closed. Otherwise the model's own
    // backstack is popped while it holds more than one entry. At the root, with an empty
    // fragment-manager backstack, the exit dialog is shown unless enableNoExitDialog is set, and
    // returns early. The dialog's OK sets exitApp and calls this method again, which then reaches
    // super.onBackPressed.
    override fun onBackPressed()
    {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            if (viewModel.backstackList.size > 1){
                viewModel.popBackstack()
            } else
            {
                if (supportFragmentManager.backStackEntryCount <= 0 && !exitApp){
                    if (!this.settingsService.enableNoExitDialog) {
                        val builder = AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_exit_app_title))
                            .setMessage(getString(R.string.dialog_exit_app_msg))
                            .setPositiveButton(
                                android.R.string.ok
                            ) { _, _ ->
                                exitApp = true
                                onBackPressed()
                            }
                            .setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }

                        builder.show()
                        return
                    }
                }
                super.onBackPressed()
            }
        }
    }

    // Passes args through to the model's popBackstack; the setup-delete dialog, for example,
    // passes the deleted setup.
    override fun popFragmentBack(args : Any?)
    {
        viewModel.popBackstack(args)
    }

    // Reorders the arguments for viewModel.navigate. Callers that leave out backstack or the
    // params rely on defaults declared in FragmentNavigationListener, because an override cannot
    // declare its own defaults.
    override fun fragmentNavigateTo(fragmentClass: Class<out MainPageFragmetInterface>, title: String, fragmentKey: String, backstack: Boolean, params: Any?, params2: Any? )
    {
        viewModel.navigate(fragmentClass, params, params2, fragmentKey, title, backstack)
    }

    private fun bikesLoaded(bikes: List<BikeAndSetups>)
    {
        // Werden die Bikes das erste mal geladen, auf die letzte Ansicht zurück springen
        var showstartpage = menuListAdater.entries.size == 2
        // Bikes übergeben
        menuListAdater.setBikes(bikes)
        // Wenn jetzt eine Instanz von ImportFragment aktiv ist, nicht weiter navigieren.
        if (supportFragmentManager.fragments.size > 0 && supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1] is ImportFragment){
            // Returning here keeps an import in progress on screen.
            return;
        }

        // Only the first load, as detected above, can jump to the start page here, and only when
        // enableStartOnMainpage is set. On later emissions this block is skipped and the restore
        // logic below runs again.
        if (showstartpage){
            if (!showstartpage){
                fragmentNavigateTo(StartPageFragment::class.java, getString(R.string.app_name), "", true)
                return
            }
            else if (this.settingsService.enableStartOnMainpage){
                fragmentNavigateTo(StartPageFragment::class.java, getString(R.string.app_name), "", true)
                return
            }

        }

        // tostart is both the title and the found flag. If it is still empty at the end, the start
        // page is shown instead.
        var tostart = "";
        var setup : Setup? = null;
        var bike : Bike? = null;
        var clz : Class<out MainPageFragmetInterface> = SetupFragment::class.java
        var last = this.settingsService.lastFragment;

        // Spring selects the last adapter entry and inventory the second-to-last, matching
        // updateMenuSelection. Spokes sets clz but leaves tostart empty, so the check at the end
        // sends it to the start page.
        if (last == SPOKES_FRAGMENT || last == SPRING_FRAGMENT || last == INVENTORY_FRAGMENT){
            clz = if (last == SPRING_FRAGMENT){
                val o = menuListAdater.entries[menuListAdater.entries.size - 1]
                menuListAdater.selectedObject = o
                tostart = getString(R.string.calc_title)
                SpringCalculatorFragment::class.java
            } else if (last == SPOKES_FRAGMENT){
                SetupFragment::class.java
            } else {
                val o = menuListAdater.entries[menuListAdater.entries.size - 2]
                menuListAdater.selectedObject = o
                tostart = getString(R.string.inventory_title)
                InventoryMainFragment::class.java
            }


        } else if (last.startsWith("bike") || last.startsWith(TODO_FRAGMENT) || last.startsWith(SETUP_FRAGMENT)){
            // With no bikes, tostart stays empty and the start page is shown.
            if (bikes.size == 0){
                clz = SetupFragment::class.java
            } else {

                for (b in bikes) {

                    if (last.startsWith(SETUP_FRAGMENT)){
                        var found = false;
                        for (s in b.setups){
                            if (last == (SETUP_FRAGMENT + s.id)){
                                // Ist die Setupansicht bereits der letzte Backstack-Eintrag, nur die Menüauswahl wiederherstellen.
                                var backstrackEntry =  viewModel.backstackList.lastOrNull()

                                // If the model's top backstack entry already shows this setup,
                                // only the drawer selection is restored. This avoids pushing the
                                // same view a second time.
                                if (backstrackEntry is SetupBackstrackEntry && backstrackEntry.fragmentKey == last){
                                    updateMenuSelection(SetupFragment::class.java, SetupFragment.createBundle(b.bike, s))
                                    return
                                }

                                tostart = s.name;
                                bike = b.bike;
                                menuListAdater.selectedObject = s
                                clz = SetupFragment::class.java;
                                setup = s;
                                found = true;
                                break;
                            }
                        }
                        if (found){
                            break;
                        }
                    } else if (last == (TODO_FRAGMENT + b.bike.id)){
                        tostart = getString(R.string.todos_title);
                        bike = b.bike
                        clz = ToDoFragment::class.java;
                        menuListAdater.selectedObject = b
                        break;
                    }
                }
            }
        }

        // bike and setup stay null for the calculator and inventory, and the empty fragmentKey is
        // passed even for setup and to-do views.
        if (tostart != ""){
            fragmentNavigateTo(clz, tostart, "", true, bike, setup)
        } else {
            fragmentNavigateTo(StartPageFragment::class.java, getString(R.string.app_name), "", true)
        }
    }

    // On OK, the backstack is popped first if the top fragment's arguments hold a "setupid" equal
    // to this setup, so the deleted setup is not left on screen. The setup is then deleted and
    // also passed to popFragmentBack.
    private fun showDeleteSetupDialog(setup: Setup)
    {
        val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_delete_setup_title) + setup.name)
                .setPositiveButton(android.R.string.ok) {dialog, whichButton ->

                    if (!supportFragmentManager.fragments.isEmpty()){
                        if (supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1].arguments != null && supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1].arguments!!.containsKey("setupid")){
                            if (setup.id == supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1].arguments?.getInt("setupid")){
                                viewModel.popBackstack()
                            }
                        }
                    }
                    DatabaseService.getDatabase(this).bikesService.delete(setup);

                    popFragmentBack(setup)

                }
                .setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }

        builder.show()
    }

    /**
     * Fragt per Yes/No Dialog nach und löscht das Bike.
     */
    private fun showDeleteBikeDialog(bikeMenuEntry: BikeMenuEntry)
    {
        // BikeMenuEntry wraps a BikeAndSetups, whose bike field is the Bike that gets deleted and
        // is then handed to the model's popBackstack.
        val bike = bikeMenuEntry.bike.bike

        val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_delete_bike_title) + bike.name)
                .setPositiveButton(android.R.string.ok) {dialog, whichButton ->
                    DatabaseService.getDatabase(this).bikesService.delete(bike);
                    viewModel.popBackstack(bike)

                }
                .setNegativeButton(android.R.string.cancel) { dialog, whichButton -> }

        builder.show()
    }

    // Maps a fragment class and its arguments to the drawer entry to highlight. For setups, the
    // bike entry that contains the "setupid" is expanded and the setup is selected. For to-dos,
    // the entry whose bike id equals BIKE_ID is expanded and its BikeAndSetups is selected. The
    // calculator uses the last entry, inventory views use the second-to-last, and any other class
    // clears the selection with an empty string.
    fun updateMenuSelection(fragmentClass: Class<out MainPageFragmetInterface>, param: Bundle?)
    {
        if (fragmentClass == SetupFragment::class.java){
            var id : Int? = null
            if (param != null){
                // Bundle.getInt returns 0 for a missing key, so a bundle without "setupid"
                // searches for id 0. A null bundle leaves id null, nothing matches, and the
                // selection is unchanged.
                id = param.getInt("setupid")
            }
            for (e in menuListAdater.entries){
                if (e is BikeMenuEntry){

                    for (s in e.bike.setups){
                        if (s.id == id){
                            e.expand = true
                            menuListAdater.selectedObject = s
                            return
                        }
                    }
                }
            }
        } else if (fragmentClass == ToDoFragment::class.java){
            var id : Int? = null
            if (param != null){
                id = param.getInt(ToDoFragment.BIKE_ID)
            }
            for (e in menuListAdater.entries) {
                if (e is BikeMenuEntry) {
                    // With bike id 3 in the bundle, the entry whose bike.bike.id is 3 is expanded,
                    // and its BikeAndSetups becomes the selection. The same type is what a click
                    // on a to-do row selects.
                    if (e.bike.bike.id == id) {
                        e.expand = true
                        menuListAdater.selectedObject = e.bike
                        return
                    }
                }
            }
        } else if (fragmentClass == SpringCalculatorFragment::class.java) {
            menuListAdater.selectedObject = menuListAdater.entries[menuListAdater.entries.size - 1]

        } else if (fragmentClass in arrayOf<Class<out MainPageFragmetInterface>>(InventoryMainFragment::class.java, InventoryEditFragment::class.java)) {
            menuListAdater.selectedObject = menuListAdater.entries[menuListAdater.entries.size - 2]
        } else {
            menuListAdater.selectedObject = ""
        }
    }
}
