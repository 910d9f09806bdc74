/*
 * Exposes the whole inventory as read-only LiveData. After load is called with a lifecycle owner,
 * every list the database emits is copied into it.
 */
package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class InventoryMainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created as MutableLiveData so that load can cast it back and post to it. It holds no value
     * until load's observer fires.
     */
    val inventoryItems: LiveData<List<InventoryItem>> by lazy {
        MutableLiveData<List<InventoryItem>>()
    }

    /**
     * Each call attaches another observer, tied to the given owner's lifecycle.
     */
    fun load(owner: LifecycleOwner) {
        DatabaseService.getDatabase(getApplication()).inventoryService.getAllItems().observe(
            owner, Observer<List<InventoryItem>> { (inventoryItems as MutableLiveData<List<InventoryItem>>).postValue(it) })
    }
}
