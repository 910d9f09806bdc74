/*
 * Keeps the main screen's state in an AndroidViewModel: it mirrors the bike lists from
 * DatabaseService into LiveData, swaps the fragments shown in the content area, and shows the
 * dialogs that add or rename bikes and add setups. initMe must run first, because it sets
 * mainActivity and database, which every other method uses. navigate builds a Bundle with
 * createBundle, shows the screen through changeFragment, then records a BackstackEntry in
 * backstackList. popBackstack removes entries from that list and redisplays the new top through
 * changeFragment, which never records entries itself. Fragments are cached per class in one map,
 * so each screen type is created once and then reused with new arguments.
 */
package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.crashlytics.android.Crashlytics
import net.prilevex.eagleeye.mybikesetup.BackstackEntry
import net.prilevex.eagleeye.mybikesetup.InventoryBackstrackEntry
import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.SetupBackstrackEntry
import net.prilevex.eagleeye.mybikesetup.SimpleBackstackEntry
import net.prilevex.eagleeye.mybikesetup.TodoBackstrackEntry
import net.prilevex.eagleeye.mybikesetup.Util
import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.fragments.InventoryEditFragment
import net.prilevex.eagleeye.mybikesetup.fragments.MainPageFragmetInterface
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import net.prilevex.eagleeye.mybikesetup.fragments.ToDoFragment
import net.prilevex.eagleeye.mybikesetup.model.adapter.InventoryListAdapter
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class MainPageModel(application: Application) :  AndroidViewModel(application) {

    /**
     * Exposed as LiveData but created as MutableLiveData; initMe casts it back to post values, so
     * assigning a plain LiveData here would make that cast fail at runtime.
     */
    public var bikes : LiveData<List<Bike>> = MutableLiveData<List<Bike>>()
    public lateinit var mainActivity: MainActivity
    public var bikesAndSetups: LiveData<List<BikeAndSetups>> = MutableLiveData()
    /**
     * Null until initMe succeeds; all uses are safe calls, so without a database createBike
     * inserts nothing and its returned LiveData never gets a value.
     */
    var database: DatabaseService? = null
    /**
     * One instance per fragment class, created on first use and reused on every later visit with
     * fresh arguments.
     */
    private val fragments: HashMap<Class<out MainPageFragmetInterface>, MainPageFragmetInterface> = HashMap()
    /**
     * The last entry is the screen currently shown; popBackstack() removes it and redisplays the one
     * before.
     */
    var backstackList : ArrayList<BackstackEntry> = ArrayList()

    /**
     * Both observers are bound to the activity's lifecycle, so they stop when it is destroyed;
     * calling this again with a new activity registers a new pair.
     */
    public fun initMe(params: MainActivity) {
            mainActivity = params

            try {
                database = DatabaseService.getDatabase(this.getApplication<Application>())
                // postValue can be called from any thread; if several values arrive before the
                // main thread runs, only the last is delivered.
                database?.bikesService?.getAllBikes()?.observe(params, object : Observer<List<Bike>> {
                    override fun onChanged(setups: List<Bike>) {
                        (bikes as MutableLiveData<List<Bike>>).postValue(setups)
                    }
                })
                database?.bikesService?.getAllBikeAndSetups()?.observe(params, object : Observer<List<BikeAndSetups>> {
                    override fun onChanged(setups: List<BikeAndSetups>) {
                        (bikesAndSetups as MutableLiveData<List<BikeAndSetups>>).postValue(setups)
                    }
                })

            } catch (e: Throwable) {
                // Failures are logged and reported, not rethrown; bikes and bikesAndSetups then
                // never get a value.
                Log.e("test", e.message)
                Crashlytics.logException(e)
            }
    }

    /**
     * A non-null obj is treated as deleted: every entry pointing at it is dropped, so back never
     * returns to a screen for a removed bike, setup or inventory entry, and the entry then on top
     * is shown.
     */
    fun popBackstack(obj: Any? = null) {
        when (obj) {
            is Bike -> {
                // Loops over a copy so entries can be removed from backstackList during the loop;
                // a deleted bike takes both its setup and its to-do screens with it.
                for (clb in backstackList.toTypedArray() ) {
                    if (clb is SetupBackstrackEntry) {
                        if (clb.bike.id == obj.id) {
                            backstackList.remove(clb)
                        }
                    } else if (clb is TodoBackstrackEntry) {
                        if (clb.bike.id == obj.id) {
                            backstackList.remove(clb)
                        }
                    }
                }
            }
            is Setup -> {
                for (clb in backstackList.toTypedArray() ) {
                    if (clb is SetupBackstrackEntry) {
                        if (clb.setup.id == obj.id) {
                            backstackList.remove(clb)
                        }
                    }
                }
            }
            is InventoryListAdapter.InventoryGroup -> {
                for (clb in backstackList.toTypedArray() ) {
                    if (clb is InventoryBackstrackEntry) {
                        // Inventory group screens are matched by the "category" string in their
                        // bundle against the group name; item screens below are matched by the
                        // stored inventory id.
                        if (clb.bundle.getString("category") == obj.name ) {
                            backstackList.remove(clb)
                        }
                    }
                }
            }
            is InventoryItem -> {
                for (clb in backstackList.toTypedArray() ) {
                    if (clb is InventoryBackstrackEntry) {
                        if (clb.bundle.getInt(InventoryEditFragment.INVENTORY_ID) == obj.id ) {
                            backstackList.remove(clb)
                        }
                    }
                }
            }
        }
        // The fragment on top may consume back first; if onBackKeyPressed returns true the method
        // stops, and only removals done above for obj remain.
        if (mainActivity.supportFragmentManager.fragments.size > 0) {
            if (mainActivity.supportFragmentManager.fragments[mainActivity.supportFragmentManager.fragments.size-1] is MainPageFragmetInterface) {
                val entry = mainActivity.supportFragmentManager.fragments[mainActivity.supportFragmentManager.fragments.size-1] as MainPageFragmetInterface
                if (entry.onBackKeyPressed()) {
                    return
                }
            }
        }
        // Without obj the current screen is dropped; if the list is then empty, no fragment is
        // shown. With obj its entries are already gone, and the current screen, if it was one of
        // them, with them.
        if (obj == null) backstackList.lastOrNull()?.let {
            backstackList.remove(it)
        }
        // If the list is empty here, no branch matches and the current fragment stays in place.
        var entry = backstackList.lastOrNull()
        when (entry) {
            is TodoBackstrackEntry -> changeFragment(ToDoFragment::class.java, ToDoFragment.createBundle(entry.bike), entry.bike, null,
                entry.fragmentKey, entry.title)
            is SetupBackstrackEntry -> changeFragment(SetupFragment::class.java, SetupFragment.createBundle(entry.bike, entry.setup), entry.bike, entry.setup,
                entry.fragmentKey, entry.title)
            is SimpleBackstackEntry -> changeFragment(entry.classType, entry.bundle, null, null,
                entry.fragmentKey, entry.title)
            is InventoryBackstrackEntry -> changeFragment(InventoryEditFragment::class.java, entry.bundle, null, null,
                entry.fragmentKey, entry.title)
        }
    }

    /**
     * Order: hide keyboard, get or create the cached fragment, update menu and shortcuts, remember
     * the key, replace the content, set title, close the drawer.
     */
    fun changeFragment(fragmentClass: Class<out MainPageFragmetInterface>, param: Bundle, bike: Bike?, setup: Setup?,
                       fragmentKey: String, title: String) {
        // hide the keyboard
        var view= mainActivity.findViewById<View>(R.id.menuList)
        Util.hideKeyboard(view, mainActivity.applicationContext)


        var mpfi = fragments.get(fragmentClass)
        if (mpfi == null) {
            // Needs a public no-argument constructor; registerForNavigation runs once per class,
            // only when the instance is created.
            mpfi = fragmentClass.newInstance()
            mpfi.registerForNavigation(mainActivity)
            fragments[fragmentClass] = mpfi
            mpfi?.arguments = param
        } else {
            mpfi?.arguments = param
            // A reused instance gets the new arguments and is reinitialised through initMe(null)
            // so it shows the new data.
            mpfi?.initMe(null)
        }

        mainActivity.updateMenuSelection(fragmentClass, param)

        mainActivity.shortcutManager.updateShortcuts(mainActivity, mpfi, param, bike, setup)

        // An empty key leaves the stored last fragment unchanged, so a screen opened with "" is
        // not reopened at the next start.
        if (fragmentKey != "") {
            mainActivity.settingsService.lastFragment = fragmentKey
        }
        // commit schedules the replacement rather than running it at once; the title and drawer
        // change before the new fragment is attached.
        mainActivity.supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainpageContent, mpfi as Fragment)
            .commit()

        mainActivity.setTitle(title)

        mainActivity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
    }


    /**
     * The screen is changed before the entry is recorded; a parameter of the wrong type throws in
     * createBundle, so neither happens and the error is shown as a toast.
     */
    fun navigate(fragmentClass: Class<out MainPageFragmetInterface>, params: Any?, params2: Any?, fragmentKey: String, title: String, backstack: Boolean) {
        try {
            var bundle = createBundle(fragmentClass, params, params2)
            changeFragment(fragmentClass, bundle, if(params is Bike) params else null, if(params2 is Setup) params2 else null,
                fragmentKey, title)

            if (backstack) {
                var btEntry: BackstackEntry
                if (fragmentClass == ToDoFragment::class.java) {
                    btEntry = TodoBackstrackEntry(params as Bike, title, fragmentKey)
                } else if (fragmentClass == SetupFragment::class.java) {
                    btEntry = SetupBackstrackEntry(params as Bike, params2 as Setup, title, fragmentKey)
                } else if (fragmentClass == InventoryEditFragment::class.java) {
                    btEntry = InventoryBackstrackEntry(params as Bundle, title, fragmentKey)
                }
                else {
                    val bd =  if (params is Bundle) params else Bundle()
                    btEntry = SimpleBackstackEntry(fragmentClass, title, fragmentKey, bd)
                }
                // Uses the equality the entry classes define, so navigating twice in a row to an
                // equal entry, such as tapping the same menu item again, adds it only once.
                if (backstackList.isEmpty() || backstackList.lastOrNull() != btEntry) {
                    backstackList.add(btEntry)
                } else {
                    Log.i("mip", "is the same")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(mainActivity, "Error while navigating ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun createBundle(fragmentClass: Class<out MainPageFragmetInterface>, param: Any?, param2: Any?): Bundle {
        return when (fragmentClass) {
            ToDoFragment::class.java -> ToDoFragment.createBundle(param as Bike)
            SetupFragment::class.java -> SetupFragment.createBundle(param as Bike, param2 as Setup)
            InventoryEditFragment::class.java -> param as Bundle
            else -> if (param is Bundle) {
                param
            } else {
                Bundle()
            }
        }
    }

    /**
     * Runs a chain: insert the bike, insert a general setup with the new bike's id, load the bike
     * with its setups, then publish the result and open its first setup.
     */
    fun createBike(name: String, holder: MainActivity) : LiveData<BikeAndSetups> {
        val bas = MutableLiveData<BikeAndSetups>()
        // The bike is inserted with a null id; the id the database assigns is read from the
        // emitted bike through bike.id!!.
        var bikeC: LiveData<Bike>? = database?.bikesService?.insert(Bike(null, name, ""))
        // Declared first as a nullable var so the observer object can refer to itself and remove
        // itself after its first value.
        var obsI: Observer<Bike>? = null
        obsI = object : Observer<Bike> {
            override fun onChanged(bike: Bike) {
                var setupC: LiveData<Setup>? = database?.bikesService?.insert(
                    Setup(null, bike.id!!, getApplication<Application>().getString(R.string.setup_title_general),
                        ArrayList<SetupItem>(), ArrayList<SetupItem>(), ArrayList<SetupItem>()))

                var obsS: Observer<Setup>? = null
                obsS = object : Observer<Setup> {
                    override fun onChanged(setup: Setup) {
                        var setupsC: LiveData<BikeAndSetups>? = database?.bikesService?.getBike(bike.id!!)

                        var observer: Observer<BikeAndSetups>? = null
                        observer = object : Observer<BikeAndSetups> {
                            override fun onChanged(setups: BikeAndSetups) {
                                bas.value = setups
                                // Opens the first setup in the loaded list and adds it to the
                                // backstack; its key is SETUP_FRAGMENT followed by the setup id,
                                // e.g. id 7 gives SETUP_FRAGMENT plus "7".
                                holder.fragmentNavigateTo(SetupFragment::class.java, setups.setups[0].name, MainActivity.SETUP_FRAGMENT+setups.setups[0].id, true, bike, setups.setups[0])
                                setupsC?.removeObserver(observer!!)
                            }
                        }
                        // observeForever is not tied to a lifecycle, so each step removes its own
                        // observer after one value; otherwise later database changes would rerun
                        // the chain.
                        setupsC?.observeForever(observer!!)
                        setupC?.removeObserver(obsS!!)
                    }
                }
                setupC?.observeForever(obsS!!)
                bikeC?.removeObserver(obsI!!)
            }
        }
        bikeC?.observeForever(obsI!!)
        return bas
    }


    public fun addBikeClicked() {
        val builder = AlertDialog.Builder(mainActivity)
        builder.setTitle(mainActivity.getString(R.string.dialog_bikename))

        val inflater = LayoutInflater.from(mainActivity)
        val layoutDialog: View = inflater.inflate(R.layout.inputdialog, null)
        var text = layoutDialog.findViewById<EditText>(R.id.edit)

        builder.setView(layoutDialog)
        // The OK handler is set to null here and attached in the show listener, so a blank name
        // leaves the dialog open instead of closing it as the default handler would.
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { dialog, i ->
            dialog.cancel()
        }
        var dialog = builder.create()

        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // isBlank also rejects a name made only of spaces.
                if (text.text.toString().isBlank()) {
                    return@setOnClickListener
                }

                dialog.dismiss()

                // The returned LiveData is not used here; createBike navigates to the new setup by
                // itself.
                createBike(text.text.toString(), mainActivity)
            }
        }

        dialog.show()
    }

    public fun showBikePopup(bike: Bike) {
        val builder = AlertDialog.Builder(mainActivity)
        builder.setTitle(mainActivity.getString(R.string.dialog_bikename))

        val inflater = LayoutInflater.from(mainActivity)
        val layoutDialog: View = inflater.inflate(R.layout.inputdialog, null)
        var text = layoutDialog.findViewById<EditText>(R.id.edit)
        text.setText(bike.name)

        builder.setView(layoutDialog)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { dialog, i ->
            dialog.cancel()
        }
        var dialog = builder.create()

        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // Only empty text is rejected in this dialog; a name made only of spaces passes.
                if (text.text.toString().isEmpty()) {
                    return@setOnClickListener
                }

                dialog.dismiss()

                // The passed Bike is changed in place before the update, so every holder of this
                // object sees the new name.
                bike.name = text.text.toString()

                DatabaseService.getDatabase(mainActivity).bikesService.update(bike)
            }
        }

        dialog.show()
    }

    public fun showSetupPopup(bike: Bike) {
        val builder = AlertDialog.Builder(mainActivity)
        builder.setTitle(mainActivity.getString(R.string.dialog_setupname))

        val inflater = LayoutInflater.from(mainActivity)
        val layoutDialog: View = inflater.inflate(R.layout.inputdialog, null)
        var text = layoutDialog.findViewById<EditText>(R.id.edit)

        builder.setView(layoutDialog)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNegativeButton(android.R.string.cancel) { dialog, i ->
            dialog.cancel()
        }
        var dialog = builder.create()

        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (text.text.toString().isBlank()) {
                    return@setOnClickListener
                }

                dialog.dismiss()
                // bike.id!! throws if the bike has no id yet.
                var setup = Setup(null, bike.id!!, text.text.toString(), ArrayList<SetupItem>(), ArrayList<SetupItem>(), ArrayList<SetupItem>())

                // The observer lives until the activity is destroyed and only records the new
                // setup as last fragment; it does not open the setup.
                DatabaseService.getDatabase(mainActivity).bikesService.insert(setup).observe(mainActivity, object : Observer<Setup> {
                    override fun onChanged(setup: Setup) {
                        // Same key format as in createBike, e.g. setup id 12 gives SETUP_FRAGMENT
                        // followed by "12".
                        mainActivity.settingsService.lastFragment = MainActivity.SETUP_FRAGMENT+setup.id
                    }
                })
            }
        }

        dialog.show()
    }

}
