/*
 * Holds the state of one setup's page. It loads a setup by id from the database service, mirrors
 * it into observable setup and title values, and keeps a private copy that save, killMySelf and
 * duplicateSetup act on. setSetupId must have run and delivered a non-null setup before those
 * three are called. Edit mode starts off, and save switches it back off.
 */
package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import net.prilevex.eagleeye.mybikesetup.MainActivity
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.fragments.SetupFragment
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class SetupPageModel(application: Application): AndroidViewModel(application) {

    private var database: DatabaseService

    /**
     * Edit mode reads as false until something sets it.
     */
    val editMode: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>().also {
            it.value = false
        }
    }

    val setup: MutableLiveData<Setup> by lazy {
        MutableLiveData<Setup>()
    }

    val title: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Holds the current query, so that a later call with another id can detach the observers of
     * the previous one.
     */
    lateinit var setupObserver:LiveData<Setup>
    /**
     * The last non-null setup the query delivered. Save and delete change this object, not the
     * LiveData value.
     */
    private lateinit var intSetup: Setup

    init {
        database = DatabaseService.getDatabase(application)
    }

    fun setSetupId(setupId: Int, owner: LifecycleOwner) {
        // On the first call the lateinit property is not set yet, and reading it would throw.
        if(this::setupObserver.isInitialized) {
            // Drops this owner's observers from the previous query, so the old setup no longer
            // overwrites setup and title.
            setupObserver.removeObservers(owner)
        }
        setupObserver = database.bikesService.getSetup(setupId)

        setupObserver.observe(owner, Observer {
            // Null emissions are ignored and leave the last setup and title in place.
            if(it!=null) {
                this.intSetup = it
                setup.value = it
                title.value = it.name
            }
        });
    }

    fun killMySelf() {
        database.bikesService.delete(intSetup)
    }

    fun save(forkSetups: MutableList<SetupItem>?, shockSetups: MutableList<SetupItem>?, miscSetups:MutableList<SetupItem>?) {
        // A null list leaves that section unchanged, so a caller can pass only the sections it
        // edited.
        if(forkSetups!=null)
            this.intSetup.forkSetups = forkSetups
        if(shockSetups!=null)
            this.intSetup.shockSetups = shockSetups
        if(miscSetups!=null)
            this.intSetup.miscSetups = miscSetups

        // postValue delivers the switch back to view mode later, on the main thread.
        editMode.postValue(false)
        database.bikesService.update(this.intSetup)
    }

    fun duplicateSetup(context: Context, setupFragment: SetupFragment) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.dialog_setupname)

        val viewInflated: View = LayoutInflater.from(context).inflate(R.layout.inputdialog, null)
        val etBikename: EditText = viewInflated.findViewById(R.id.edit)
        // The name field starts with the current title, so the user can edit it into a new name.
        etBikename.setText(title.value);

        builder.setView(viewInflated)

        builder.setPositiveButton(android.R.string.ok
        ) { _, _ ->
            // duplicate the current setup under the entered name
            val setup = intSetup.copy()
            // The copy takes the typed name, and its id is cleared so it does not carry the
            // original's id into the insert.
            setup.name = etBikename.text.toString()
            setup.id = null
            val result = database.bikesService.insert(setup)
            // Navigation waits for the insert result, then for the bike, before opening the copy
            // once; the bike's later changes must not open it again.
            result.observe(setupFragment, Observer { _ ->
                val bike = database.bikesService.getBike(setup.bikeId)
                bike.observe(setupFragment, object : Observer<BikeAndSetups> { override fun onChanged(setups: BikeAndSetups) {
                    bike.removeObserver(this)
                    setupFragment.navigateTo(SetupFragment::class.java, setup.name, MainActivity.SETUP_FRAGMENT + setup.id, true, setups.bike, setup)
                }})
            })

        }

        // Cancel only closes the dialog, and nothing is inserted.
        builder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()

        }

        builder.show()
    }
}
