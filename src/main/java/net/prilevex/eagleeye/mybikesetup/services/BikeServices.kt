/*
 * Gives Room data access to bikes, their setups and their to-dos. Room generates the abstract
 * annotated methods, which either run synchronously or return LiveData or an RxJava Observable
 * that re-emits when its tables change. The concrete insert, update and delete wrappers hand each
 * write to a fresh single-thread executor and return at once. The inserts report the row, with its
 * generated id, through a LiveData posted from that thread. Deleting a bike goes through one
 * transactional method that removes its setups and to-dos first, and setupDefaults uses the
 * synchronous paths so it knows the bike ids before it builds their children.
 */
package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import io.reactivex.Observable

import java.util.concurrent.Executors

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.data.ToDo

@Dao
abstract class BikeServices {

    @Query("SELECT * FROM Bike")
    abstract fun getAllBikes(): LiveData<List<Bike>>
    @Query("SELECT * FROM Bike")
    abstract fun getAllBikesRxJava(): Observable<List<Bike>>
    @Transaction
    @Query("SELECT * FROM Bike")
    abstract fun getAllBikeAndSetups(): LiveData<List<BikeAndSetups>>
    @Transaction
    @Query("SELECT * FROM Bike")
    abstract fun getAllBikeAndSetupsRxJava(): Observable<List<BikeAndSetups>>
    @Query("SELECT * FROM Setup")
    abstract fun getAllSetups(): List<Setup>
    /**
     * Emits null while no bike has this id.
     */
    @Transaction
    @Query("SELECT * FROM Bike WHERE id = :id")
    abstract fun getBike(id: Int): LiveData<BikeAndSetups>

    /**
     * Inserts synchronously: Room returns the new row id as a Long, which is narrowed to Int and
     * written back into the same object, so the caller's reference gains its id. setupDefaults
     * needs this before it can point setups at a bike.
     */
    fun _insert(bike: Bike): Bike {
        bike.id = ins(bike).toInt()
        return bike
    }

    @Query("SELECT * FROM Bike ORDER BY id DESC LIMIT 1")
    abstract fun _lastInsertedBike(): Bike

    /**
     * The returned LiveData holds nothing until the background insert finishes; postValue then
     * delivers the same bike, with its id set, on the main thread.
     */
    fun insert(bike: Bike): LiveData<Bike> {
        val biker:MutableLiveData<Bike> = MutableLiveData()

        // Each call builds a new single-thread executor, so separate writes may run on separate
        // threads and finish in any order.
        Executors.newSingleThreadExecutor().execute(Runnable {
            bike.id = ins(bike).toInt()
            biker.postValue(bike)
        })
        return biker
    }

    @Query("SELECT * FROM ToDo ORDER BY id DESC LIMIT 1")
    abstract fun _lastInsertedToDo(): ToDo?

    @Query("SELECT * FROM Bike ORDER BY id DESC LIMIT 1")
    abstract fun lastInsertedBike(): LiveData<Bike>

    /**
     * Gives the caller no signal when the row is written; observers of the LiveData queries see
     * the change instead.
     */
    fun update(bike: Bike) {
        Executors.newSingleThreadExecutor().execute(Runnable {
            upd(bike)
        })
    }

    /**
     * Runs the transactional delete off the calling thread.
     */
    fun delete(bike: Bike) {
        Executors.newSingleThreadExecutor().execute(Runnable {
            deleteWithSetupsAndTodos(bike)
        })
    }

    /**
     * One transaction, so no observer sees the bike with only part of its rows deleted (the drawer
     * would open its pages again).
     */
    @Transaction
    open fun deleteWithSetupsAndTodos(bike: Bike) {

                // bike.id!! throws if the bike has never been inserted. The setups are read with
                // the synchronous query and removed one by one.
                getSetupsOfBike(bike.id!!).forEach {
                    del(it)
                }

            // Setups and to-dos that refer to bike.id are removed before the bike row itself.
            _getTodos(bike.id!!).forEach { td -> del(td) }

            del(bike)
    }

    /**
     * Follows the same pattern as insert(bike): the setup gets its generated id and is posted once
     * it is written.
     */
    fun insert(setup: Setup): LiveData<Setup> {
        val data = MutableLiveData<Setup>()

        Executors.newSingleThreadExecutor().execute(Runnable {

            val id = ins(setup)

            setup.id = id.toInt()
            data.postValue(setup)
        })
        return data
    }

    fun update(setup: Setup) {
        Executors.newSingleThreadExecutor().execute(Runnable {
            upd(setup)
        })
    }

    fun delete(setup: Setup) {
        Executors.newSingleThreadExecutor().execute(Runnable {
            del(setup)
        })
    }

    /**
     * Wipes each table in bulk, as separate statements with no shared transaction.
     */
    @Query("DELETE FROM Bike")
    abstract fun deleteBikes()

    @Query("DELETE FROM Setup")
    abstract fun deleteSetups()

    @Query("DELETE FROM ToDo")
    abstract fun deleteTodo()

    fun insert(todo: ToDo): LiveData<ToDo> {
        val t:MutableLiveData<ToDo> = MutableLiveData()
        Executors.newSingleThreadExecutor().execute(Runnable {
            todo.id = ins(todo).toInt()
            t.postValue(todo)
        })
        return t
    }

    fun update(todo: ToDo) {
        Executors.newSingleThreadExecutor().execute(Runnable {
            upd(todo)
        })
    }

    fun delete(todo: ToDo) {
        Executors.newSingleThreadExecutor().execute(Runnable {
            del(todo)
        })
    }


    /**
     * Room generates these primitives, which the executor wrappers and setupDefaults use; calling
     * them directly blocks the caller until the database answers.
     */
    @Insert
    abstract fun ins(bike: Bike): Long
    @Insert
    abstract fun ins(setup: Setup): Long
    @Insert
    abstract fun ins(todo: ToDo): Long
    @Update
    abstract fun upd(bike: Bike)
    @Update
    abstract fun upd(setup: Setup)
    @Update
    abstract fun upd(todo: ToDo)
    @Delete
    abstract fun del(bike: Bike)
    @Delete
    abstract fun del(setup: Setup)
    @Delete
    abstract fun del(todo: ToDo)
    /**
     * Are synchronous child lookups used by deleteWithSetupsAndTodos; getTodos below is the
     * observable form of the same to-do query.
     */
    @Query("SELECT * FROM Setup WHERE bikeId = :id")
    abstract fun getSetupsOfBike(id: Int): List<Setup>
    @Query("SELECT * FROM Bike")
    abstract fun _getAllBikes(): List<Bike>
    @Transaction
    @Query("SELECT * FROM Bike")
    abstract fun _getAllBikeAndSetups(): List<BikeAndSetups>
    @Transaction
    @Query("SELECT * FROM Bike WHERE id = :id")
    abstract fun _getBike(id: Int): BikeAndSetups
    @Query("SELECT * FROM ToDo WHERE bikeId = :bikeId")
    abstract fun _getTodos(bikeId: Int): List<ToDo>
    @Query("SELECT * FROM Setup WHERE id = :id")
    abstract fun getSetup(id: Int): LiveData<Setup>
    @Query("SELECT * FROM ToDo WHERE bikeId = :bikeId")
    abstract fun getTodos(bikeId: Int): LiveData<List<ToDo>>

    /**
     * Seeds three bikes, four setups (three on the first bike, one on the second and none on the
     * third) and three to-dos on the first bike.
     */
    fun setupDefaults(context: Context) {
        val l = listOf(
            Bike(
                null, "Bike1", ""), Bike(
                null, "Bike2", ""), Bike(
                null, "Bike3", ""
            ))

        // Inserts the bikes synchronously so that bike.id and bike2.id are set before the setups
        // below use them; the third bike's id is not needed.
        val bike = _insert(l[0])

        val bike2 = _insert(l[1])

        _insert(l[2])

        // Item names come by index from string array resources, so fork_setupitems needs at least
        // 7 entries, shock_setupitems at least 8 and misc_setupitems at least 2, or the lookup
        // throws.
        val setups = listOf(

            Setup(
                null,
                bike.id!!,
                "General",
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[6], "123"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[4], "3"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[5], "5"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[1], "1"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[2], "0")
                ),
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.shock_setupitems)[7], "500"),
                    SetupItem(context.resources.getStringArray(R.array.shock_setupitems)[3], "5"),
                    SetupItem(context.resources.getStringArray(R.array.shock_setupitems)[0], "5")
                ),
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.misc_setupitems)[0], "1.7"),
                    SetupItem(context.resources.getStringArray(R.array.misc_setupitems)[1], "1.8")
                )
            ),
            Setup(
                null,
                bike.id!!,
                "Setup 2",
                arrayListOf(
                    SetupItem(
                        context.resources.getStringArray(R.array.fork_setupitems)[6],
                        "1231"
                    ), SetupItem(
                        context.resources.getStringArray(R.array.fork_setupitems)[5],
                        "51"
                    ), SetupItem(
                        context.resources.getStringArray(R.array.fork_setupitems)[2],
                        "10"
                    )
                ),
                arrayListOf(
                    SetupItem(
                        context.resources.getStringArray(R.array.shock_setupitems)[6],
                        "200"
                    ), SetupItem(
                        context.resources.getStringArray(R.array.shock_setupitems)[3],
                        "5"
                    ), SetupItem(
                        context.resources.getStringArray(R.array.shock_setupitems)[0],
                        "5"
                    )
                ),
                ArrayList()
            ),
            Setup(
                null,
                bike.id!!,
                "Setup 3",
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[6], "123"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[4], "3"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[5], "5"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[1], "1"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[2], "0")
                ),
                ArrayList(),
                ArrayList()
            ),
            Setup(
                null,
                bike2.id!!,
                "Basic",
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[6], "123"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[4], "3"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[5], "5"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[1], "1"),
                    SetupItem(context.resources.getStringArray(R.array.fork_setupitems)[2], "0")
                ),
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.shock_setupitems)[6], "500"),
                    SetupItem(context.resources.getStringArray(R.array.shock_setupitems)[3], "5"),
                    SetupItem(context.resources.getStringArray(R.array.shock_setupitems)[0], "5")
                ),
                arrayListOf(
                    SetupItem(context.resources.getStringArray(R.array.misc_setupitems)[0], "1.7"),
                    SetupItem(context.resources.getStringArray(R.array.misc_setupitems)[1], "1.8")
                )
            )
        )

        // Uses the async insert(setup), so each setup is written on its own thread and may land
        // after setupDefaults returns, while the to-dos below are inserted synchronously through
        // ins.
        setups.forEach { s -> insert(s) }
        // All three to-dos belong to the first bike, and only the second has its boolean flag set
        // to true.
        val tds = listOf(ToDo(null, bike.id!!, "Todo 1", false), ToDo(null, bike.id!!, "Todo 2", true), ToDo(null, bike.id!!, "Todo 4", false))
        tds.forEach { td -> ins(td) }
    }
}
