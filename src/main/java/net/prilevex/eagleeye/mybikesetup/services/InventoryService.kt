/*
 * Room DAO for inventory items that mixes generated queries with hand-written helpers. insert,
 * update and delete each start a new single-thread executor and run the generated call there.
 * insert and update then post the stored item to a LiveData the caller observes. Deleted ids are
 * also kept in memory, so isDeleted can answer before the background delete finishes.
 */
package net.prilevex.eagleeye.mybikesetup.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.ColumnInfo
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import androidx.room.Update

import java.util.concurrent.Executors

import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.model.adapter.InventoryListAdapter

@Dao
abstract class InventoryService {
  /**
   * Runs on the calling thread and writes the returned row id back; when ins ignores a taken id,
   * the item's id becomes -1.
   */
  fun _insert(item: InventoryItem): InventoryItem {
    item.id = ins(item).toInt()
    return item
  }

  /**
   * Holds a model name with a count, named after the columns Room maps results to.
   */
  class InventoryGroup(@field:ColumnInfo(name = "model") var model: String, @field:ColumnInfo(name = "count") var count: Int)
  
  /**
   * The ids 1 to 9 are fixed, and ins leaves out an item whose id is taken. Repeated calls from
   * onCreate and several migrations therefore keep these nine rows as the user left them instead
   * of adding copies.
   */
  fun setupDefaults() {
    listOf<InventoryItem>(
        InventoryItem(1, "Schwalbe", "Tire", "Magic Mary", 30),
        InventoryItem(2, "Schwalbe", "Tire", "Hans Dampf", 50),
        InventoryItem(3, "Schwalbe", "Tire", "Magic Mary", 50),
        InventoryItem(4, "Shimano", "Brakes", "Saint Organic", 50),
        InventoryItem(5, "Shimano", "Brakes", "Saint Metal", 50),
        InventoryItem(6, "Shimano", "Brakes", "Saint Organic", 50),
        InventoryItem(7, "Avid", "Brakes", "Elixir", 50),
        InventoryItem(8, "Avid", "Brakes", "Elixir", 50),
        InventoryItem(9, "Sixpack", "Grip", "Yellow", 0)
    ).forEach {
      _insert(it)
    }
  }

  /**
   * Returns an empty LiveData at once; the posted item carries the row id from ins, or -1 if its
   * id was already taken.
   */
  fun insert(item: InventoryItem): LiveData<InventoryItem> {
    val id = MutableLiveData<InventoryItem>()
    Executors.newSingleThreadExecutor().execute {
      item.id = ins(item).toInt()
      id.postValue(item)
    }
    return id
  }

  /**
   * Posts the item back unchanged once the update finishes, which tells observers it is done.
   */
  fun update(item: InventoryItem): LiveData<InventoryItem> {
    val live = MutableLiveData<InventoryItem>()
    Executors.newSingleThreadExecutor().execute {
      _update(item)
      live.postValue(item)
    }
    return live
  }

  /**
   * Lives only in memory for this DAO object, and nothing here clears it.
   */
  var deletedItems = ArrayList<Int?>()
  fun delete(item: InventoryItem) {
    // The id is recorded before the background delete starts, so isDeleted reports true while the
    // row still exists.
    deletedItems.add(item.id)
    Executors.newSingleThreadExecutor().execute {
      del(item)
    }
  }

  /**
   * Removes every item of the group, a category. These ids are not added to deletedItems.
   */
  fun delete(item: InventoryListAdapter.InventoryGroup)  {
    Executors.newSingleThreadExecutor().execute {
          item.items.forEach { del(it) }
    }
  }

  /**
   * Looks only at the in-memory list, not the table.
   */
  fun isDeleted(id : Int?) = deletedItems.contains(id)

  /**
   * An item whose id already exists is left out, and the row stays as it is; -1 is returned.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  abstract fun ins(item: InventoryItem): Long

  @Update
  abstract fun _update(item: InventoryItem)

  @Delete
  abstract fun remove(item: InventoryItem)

  @Delete
  abstract fun del(item: InventoryItem)

  /**
   * The subquery selects the same model values it filters on, so its ordering does not change
   * which rows go.
   */
  @Query("DELETE FROM InventoryItem WHERE model IN (SELECT model from InventoryItem where model=:category order by manufacturer, status desc)  ")
  abstract fun deleteGroup(category: String)

  @Query("SELECT * FROM InventoryItem order by manufacturer, model, status desc")
  abstract fun _getAllItems(): List<InventoryItem>

  /**
   * Room does not check this query against the schema at compile time, so a mismatch with
   * InventoryGroup's model and count fields shows only when it runs.
   */
  @SkipQueryVerification
  @Query("SELECT * FROM InventoryItem WHERE model IN (SELECT model from InventoryItem where model=:model order by manufacturer, status desc)  ")
  abstract fun getItemsOfGroup(model: String): List<InventoryGroup>

  /**
   * Room re-queries this LiveData after each change to InventoryItem, so observers see inserts,
   * updates and deletes.
   */
  @Query("SELECT * FROM InventoryItem order by manufacturer, model, status desc")
  abstract fun getAllItems(): LiveData<List<InventoryItem>>

  @Query("SELECT * FROM InventoryItem WHERE id=:id")
  abstract fun getItem(id: Int): LiveData<InventoryItem>

  /**
   * Each distinct-value query comes as LiveData for observers and, with an underscore, as a plain
   * list for background threads.
   */
  @Query("SELECT DISTINCT manufacturer FROM InventoryItem Order by manufacturer desc")
  abstract fun getAllManufacturers() :  LiveData<List<String>>

  @Query("SELECT DISTINCT  manufacturer FROM InventoryItem Order by manufacturer desc")
  abstract fun _getAllManufacturers() : List<String>

  @Query("SELECT DISTINCT category FROM InventoryItem Order by category desc")
  abstract fun getAllCategories() :  LiveData<List<String>>

  @Query("SELECT DISTINCT  category FROM InventoryItem Order by category desc")
  abstract fun _getAllCategories() : List<String>

  @Query("SELECT DISTINCT model FROM InventoryItem Order by model desc")
  abstract fun getAllModels() :  LiveData<List<String>>

  @Query("SELECT DISTINCT  model FROM InventoryItem Order by model desc")
  abstract fun _getAllModels() : List<String>

  /**
   * Returns the list directly, so callers must be off the main thread.
   */
  @Query("SELECT DISTINCT model FROM InventoryItem WHERE category=:category Order by model desc")
  abstract fun getAllModels(category:String) : List<String>

}
