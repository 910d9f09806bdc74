/*
 * Keeps each editable field of one inventory item in its own LiveData for a form, plus lists of
 * known categories, manufacturers and models. loadInventory fills the fields from the stored item
 * with the given id. loadMetadata loads the three lists and then either copies a passed item into
 * the fields or posts blank defaults. save checks the text input, writes the form values into the
 * held item or builds a new one, and inserts or updates through the inventory service depending on
 * whether an id exists.
 */
package net.prilevex.eagleeye.mybikesetup.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.services.DatabaseService

class EditInventoryViewModel(application: Application) : AndroidViewModel(application) {

    val title = MutableLiveData<String>()
    val model = MutableLiveData<String>()
    val manufacturer = MutableLiveData<String>()
    val category = MutableLiveData<String>()
    val status = MutableLiveData<Int>()
    val image = MutableLiveData<String>()
    val amount = MutableLiveData<Int>()
    val comment = MutableLiveData<String>()

    val models = MutableLiveData<List<String>>()
    val manufacturers = MutableLiveData<List<String>>()
    val categories = MutableLiveData<List<String>>()

    init {
        // Starts empty. Of the shown code, only loadInventory replaces it, with the edit title.
        title.postValue("")
    }

    fun loadInventory(owner: LifecycleOwner, id: Int) {
        title.postValue(getApplication<Application>().getString(R.string.inventory_edit_title_edit))
        // Every database emission re-posts all fields and also sets item, so a later save updates
        // the stored item instead of inserting a new one.
        DatabaseService.getDatabase(getApplication()).inventoryService.getItem(id).observe(owner,
            Observer<InventoryItem> { invItem ->
                item.postValue(invItem)
                this.model.postValue(invItem.model)
                this.manufacturer.postValue(invItem.manufacturer)
                this.category.postValue(invItem.category)
                this.status.postValue(invItem.status)
                this.image.postValue(invItem.imageUrl)
                this.comment.postValue(invItem.comment)
                this.amount.postValue(invItem.amount)
            })
        // Called without an item, so the default field values are posted as well. The observer
        // above posts the item's own values whenever it fires.
        loadMetadata(owner)
    }

    fun loadMetadata(owner: LifecycleOwner, loadedItem: InventoryItem? = null) {
        val serv = DatabaseService.getDatabase(getApplication()).inventoryService
        serv.getAllCategories().observe(owner, Observer<List<String>> {this.categories.postValue(it)})
        serv.getAllManufacturers().observe(owner, Observer<List<String>>{this.manufacturers.postValue(it)})
        serv.getAllModels().observe(owner, Observer<List<String>>{this.models.postValue(it)})
        if(loadedItem != null) {
            item.postValue(loadedItem)
            this.model.postValue(loadedItem.model)
            this.manufacturer.postValue(loadedItem.manufacturer)
            this.category.postValue(loadedItem.category)
            this.status.postValue(loadedItem.status)
            this.image.postValue(loadedItem.imageUrl)
            this.comment.postValue(loadedItem.comment)
            this.amount.postValue(loadedItem.amount)
        } else {
            this.model.postValue("")
            this.manufacturer.postValue("")
            // Status is kept at ten times the form's scale, so a default of 50 corresponds to 5.0
            // in save.
            this.status.postValue(50)
            this.amount.postValue(1)
            this.comment.postValue("")
        }
    }

    fun save(manufacturer: String, model: String, category: String, status: Float, amount: Int, comment: String): Boolean {
        // Rejects a manufacturer or model shorter than two characters, for example "A", without
        // writing anything. Category and comment are not checked.
        if(manufacturer.length < 2 || model.length < 2) {
            return false
        }
        // No held item means nothing was loaded, so a brand-new item is inserted.
        if (this.item.value == null) {
            // The Float status is scaled by ten and truncated. For example, 4.56 becomes 45.6 and
            // then 45.
            val item = InventoryItem(null, manufacturer, category, model, (status * 10).toInt())
            item.amount = amount
            item.comment = comment
            DatabaseService.getDatabase(
                getApplication()
            ).inventoryService.insert(item)
        } else {
            // Changes the held object in place without posting a new value, so observers of item
            // are not notified.
            this.item.value?.model = model
            this.item.value?.manufacturer = manufacturer
            this.item.value?.category = category
            this.item.value?.status = (status * 10).toInt()
            this.item.value?.amount = amount
            this.item.value?.comment = comment
            // An item passed to loadMetadata may have no id yet; in that case it is inserted
            // rather than updated.
            if(this.item.value?.id == null) {
                DatabaseService.getDatabase(getApplication()).inventoryService
                    .insert(this.item.value!!)
            } else {
                DatabaseService.getDatabase(getApplication()).inventoryService
                    .update(this.item.value!!)
            }
        }
        return true
    }

    /**
     * Kotlin runs initialisers and init blocks in declaration order, so this is created after the
     * init block. Code moved into init must not use it.
     */
    val item = MutableLiveData<InventoryItem>()
}
