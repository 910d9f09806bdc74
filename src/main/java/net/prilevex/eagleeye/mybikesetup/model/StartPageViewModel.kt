/*
 * Exposes the list of bikes and the list of bikes with their setups from the database service. If
 * opening the database fails, both fall back to empty LiveData.
 */
package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.model.adapter.model.MenuEntry
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class StartPageViewModel(application: Application): AndroidViewModel(application) {
    /**
     * Both start as empty LiveData, so they are set even if init throws before assigning them.
     */
    var bikes: LiveData<List<Bike>> = MutableLiveData()
    var bikesAndSetups: LiveData<List<BikeAndSetups>> = MutableLiveData()
    /**
     * Starts empty and is not filled here.
     */
    var gridItems = ArrayList<MenuEntry>()


    init {
        // Any exception is logged, and both lists become LiveData that never emit, so observers
        // simply receive no data.
        try {
            val database = DatabaseService.getDatabase(application)
            bikes = database.bikesService.getAllBikes()
            bikesAndSetups = database.bikesService.getAllBikeAndSetups()

        } catch(exception: Exception) {
            Log.e("StartPageViewModel", "Error while init of model", exception)
            bikesAndSetups = MutableLiveData()
            bikes = MutableLiveData()
        }
    }
}
