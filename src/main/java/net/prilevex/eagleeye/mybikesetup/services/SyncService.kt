/*
 * Moves bikes, their setups and their to-do entries between the local database and a remote store
 * keyed by a uuid, using a Retrofit client built once per instance. importFromDatabase maps
 * database entities into the importer types that are uploaded. loadStored works the other way: it
 * parses a downloaded JSON list into entities and replaces the whole local database with them.
 * sync chains the two steps, downloading and applying first and then uploading. A 404 or an empty
 * response body sends it straight to the upload instead. Successful downloads and uploads record
 * the response id and the current time in SettingsService, and a later download whose id matches
 * is skipped without touching the database.
 */
package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Date

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.importer.Setup
import net.prilevex.eagleeye.mybikesetup.data.importer.SetupItem
import net.prilevex.eagleeye.mybikesetup.data.importer.Bike
import net.prilevex.eagleeye.mybikesetup.data.importer.LoadStoredResponse
import net.prilevex.eagleeye.mybikesetup.data.importer.Todo

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Obtained through getService. The init block builds the HTTP and Retrofit stack, so each instance
 * created carries its own OkHttp client.
 */
class SyncService {
    /**
     * Assigned only in init; every network call in this class goes through it.
     */
    private var restService: RestService

    fun importFromDatabase(context: Context): List<Bike> {
        val databaseService = DatabaseService.getDatabase(context)
        return importFromDatabase(databaseService)
    }

    /**
     * Builds a detached snapshot of every bike for upload: each setup's fork, shock and misc items
     * become name/value SetupItems, and each to-do keeps its id, checked flag and text. Ids are
     * forced non-null with !!, so a bike, setup or to-do without an id throws NullPointerException
     * rather than being skipped. An empty database yields an empty list.
     */
    fun importFromDatabase(database: DatabaseService): List<Bike> {
        val output = mutableListOf<Bike>()
        val bikeAndSetups = database.bikesService._getAllBikeAndSetups()
        for (bikeAndSetup in bikeAndSetups) {
            val setups = mutableListOf<Setup>()
            for (set in bikeAndSetup.setups) {
                val fork = mutableListOf<SetupItem>()
                for (item in set.forkSetups)
                    fork.add(SetupItem(item.name, item.value))
                val shock = mutableListOf<SetupItem>()
                for (item in set.shockSetups)
                    shock.add(SetupItem(item.name, item.value))
                val misc = mutableListOf<SetupItem>()
                for (item in set.miscSetups)
                    misc.add(SetupItem(item.name, item.value))

                setups.add(Setup(set.id!!, set.name, fork, shock, misc))
            }
            val todos = mutableListOf<Todo>()
            for (todo in bikeAndSetup.todos)
                todos.add(Todo(todo.id!!, todo.checked, todo.text))
            output.add(Bike(bikeAndSetup.bike.id!!, bikeAndSetup.bike.name, setups, todos))
        }

        return output
    }

    /**
     * Only an HTTP 500 during the download reaches the Single's error channel. Every other
     * failure, including a failed upload, is emitted as a Result with success false and the
     * exception message.
     */
    fun sync(uuid: String, context: Context): Single<Result> {
        // Holds syncId and lastSync between runs; both are overwritten after each successful
        // upload below.
        val sync = SettingsService.getInstance(context)
        return Single.create<Result> { emit ->
            loadStored(uuid, context).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe({ result ->
                    when {
                        // A successful download is followed by uploading the local database. This
                        // includes the case where the remote id matched syncId and nothing was
                        // applied.
                        result.success -> {
                            storeBikes(uuid, context).subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io()).subscribe({ resp ->
                                sync.syncId = resp.id
                                sync.lastSync = Date()
                                // Success here only checks for a non-null response, whereas the
                                // 404 and empty-body paths also require a non-empty uuid in the
                                // response.
                                emit.onSuccess(Result(resp != null, ""))
                            }, { err ->
                                Log.e(TAG, err.message, err)
                                emit.onSuccess(Result(false, err.message!!))
                            })
                        }
                        else -> {
                            // A failed Result from loadStored, such as a parse or database
                            // exception it caught, is passed through and nothing is uploaded.
                            emit.onSuccess(result)
                        }
                    }

                }, { error ->
                    when (error) {
                        is HttpException -> {
                            when (error.code()) {
                                // 404 means nothing is stored for this uuid yet, so the local
                                // bikes are uploaded instead of merged. Codes other than 404 and
                                // 500 are reported as a failed result.
                                404 -> {
                                    storeBikes(uuid, context)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(Schedulers.io()).subscribe({ resp ->
                                            sync.syncId = resp.id
                                            sync.lastSync = Date()
                                            emit.onSuccess(Result(resp != null && resp.uuid != "", ""))
                                        }, { err ->
                                            Log.e(TAG, err.message, err)
                                            emit.onSuccess(Result(false, err.message!!))
                                        })
                                }
                                500 -> {
                                    // The original HttpException goes to the subscriber's error
                                    // handler instead of becoming a Result.
                                    emit.onError(error)
                                }
                                else -> emit.onSuccess(Result(false, error.message!!))
                            }
                        }

                        else -> {
                            // Empty response body: upload the local bikes
                            if (error.message != null && error.message!!.startsWith("End of input at line 1")) {
                                storeBikes(uuid, context)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io()).subscribe({ resp ->
                                        sync.syncId = resp.id
                                        sync.lastSync = Date()
                                        emit.onSuccess(Result(resp != null && resp.uuid != "", ""))
                                    }, { err ->
                                        Log.e(TAG, err.message, err)
                                        emit.onSuccess(Result(false, err.message!!))
                                    })
                            } else {
                                // Any other non-HTTP failure, such as an IOException from the
                                // network, ends as a failed Result.
                                Log.e(TAG, error.message, error)
                                emit.onSuccess(Result(false, error.message!!))
                            }
                        }
                    }
                })
        }
    }

    /**
     * Applies the stored copy for uuid to the database obtained from context, with the empty-list
     * check off.
     */
    fun loadStored(
        uuid: String,
        context: Context
    ): Observable<Result> {
        val databaseService = DatabaseService.getDatabase(context)
        return loadStored(uuid, databaseService, context)
    }

    fun loadStored(
        uuid: String,
        databaseService: DatabaseService,
        context: Context
    ): Observable<Result> {
        return loadStored(uuid, databaseService, context, false)
    }

    /**
     * Downloads the stored record for uuid and, unless its id equals the saved syncId, parses its
     * value field as a JSON array of bikes and replaces the whole local database with it. With
     * test set, an empty array yields a failed Result carrying the empty_result string and leaves
     * the database untouched; a non-empty array is still applied. Exceptions inside the mapping,
     * including malformed JSON, become a failed Result, while errors from the request itself reach
     * the subscriber's error handler.
     */
    fun loadStored(
        uuid: String,
        databaseService: DatabaseService,
        context: Context,
        test: Boolean
    ): Observable<Result> {
        val map: Observable<Result> = restService.getStoredBikes(uuid).subscribeOn(Schedulers.io()).flatMap { resp ->
            try {
                val syncService = SettingsService.getInstance(context)
                // Matching ids mean this exact server copy was already recorded by an earlier
                // sync, so the database is left as it is.
                if (resp.id == syncService.syncId)
                    Observable.just(Result(true, ""))
                else {
                    val gson = Gson()
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Bike objects rather than maps.
                    val listType = object : TypeToken<List<Bike>>() {}.type
                    val storedBikes: List<Bike> = gson.fromJson(resp.value, listType)
                    if (test && storedBikes.isEmpty())
                        Observable.just(Result(false, context.getString(R.string.empty_result)))
                    else {
                        val bikesAndSetups = mutableListOf<BikeAndSetups>()

                        for (bike: Bike in storedBikes) {
                            var dbBike =
                                BikeAndSetups(bike = net.prilevex.eagleeye.mybikesetup.data.Bike(bike.id, bike.name, ""))
                            val sets = mutableListOf<net.prilevex.eagleeye.mybikesetup.data.Setup>()
                            for (set in bike.setups) {
                                val fork = mutableListOf<net.prilevex.eagleeye.mybikesetup.data.SetupItem>()
                                for (item in set.forkSetups)
                                    fork.add(net.prilevex.eagleeye.mybikesetup.data.SetupItem(item.name, item.value))
                                val shock = mutableListOf<net.prilevex.eagleeye.mybikesetup.data.SetupItem>()
                                for (item in set.shockSetups)
                                    shock.add(net.prilevex.eagleeye.mybikesetup.data.SetupItem(item.name, item.value))
                                val misc = mutableListOf<net.prilevex.eagleeye.mybikesetup.data.SetupItem>()
                                for (item in set.miscSetups)
                                    misc.add(net.prilevex.eagleeye.mybikesetup.data.SetupItem(item.name, item.value))

                                // Each setup entity takes the parent bike's id as its second
                                // argument, linking it to that bike; setup ids are taken from the
                                // server unchanged.
                                sets.add(
                                    net.prilevex.eagleeye.mybikesetup.data.Setup(
                                        set.id,
                                        bike.id,
                                        set.name,
                                        fork,
                                        shock,
                                        misc
                                    )
                                )
                            }
                            dbBike.setups = sets
                            bikesAndSetups.add(dbBike)

                            val todos = mutableListOf<net.prilevex.eagleeye.mybikesetup.data.ToDo>()
                            for (todo in bike.todos)
                                todos.add(
                                    net.prilevex.eagleeye.mybikesetup.data.ToDo(
                                        todo.id,
                                        bike.id,
                                        todo.text,
                                        todo.checked
                                    )
                                )
                            dbBike.todos = todos
                        }
                        // The replacement runs before syncId is written. If it throws, the old
                        // syncId stays, so the next download is applied again.
                        databaseService.replaceDatabase(bikesAndSetups)
                        syncService.syncId = resp.id
                        syncService.lastSync = Date()
                        Observable.just(Result(true, ""))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                Observable.just(Result(false, e.message!!))
            }
        }
        return map
    }

    /**
     * The database is read inside Single.create, so the read runs on whichever scheduler the
     * Single is subscribed on; sync subscribes it on Schedulers.io().
     */
    fun storeBikes(uuid: String, context: Context): Single<LoadStoredResponse> {
        return Single.create<LoadStoredResponse> { emitter ->
            val data: List<Bike> = importFromDatabase(context)
            // Errors from the upload are forwarded unchanged to the outer emitter.
            storeBikes(uuid, data).observeOn(Schedulers.io()).subscribe({
                emitter.onSuccess(it)
            }, {
                emitter.onError(it)
            })
        }
    }

    /**
     * Wraps the REST upload so the request is subscribed on Schedulers.io(). The response carries
     * the id that sync stores as syncId.
     */
    fun storeBikes(uuid: String, bikes: List<Bike>): Single<LoadStoredResponse> {
        return Single.create<LoadStoredResponse> { emitter ->
            restService.storeBikes(uuid, bikes).subscribeOn(Schedulers.io()).subscribe({
                emitter.onSuccess(it)
            }, {
                emitter.onError(it)
            })
        }
    }

    /**
     * Validates a uuid by downloading with test set, so an empty stored list reports failure. A
     * non-empty stored list is applied to the local database, just as in a normal download.
     */
    fun checkUuid(uuid: String, context: Context): Observable<Result> {
        val databaseService = DatabaseService.getDatabase(context)
        return loadStored(uuid, databaseService, context, true)
    }

    /**
     * Outcome of a sync step. message is empty on success and otherwise holds an error text or the
     * empty_result string.
     */
    data class Result(val success: Boolean, val message: String)

    @Suppress("ObjectPropertyName")
    companion object {
        private var INSTANCE: SyncService? = null
        /**
         * Creates the shared instance on the first call and returns that same instance on later
         * calls.
         */
        fun getService(): SyncService {
            return when (INSTANCE) {
                null -> {
                    INSTANCE = SyncService()
                    INSTANCE!!
                }

                else -> INSTANCE!!
            }

        }

        private const val TAG: String = "SyncService"
    }

    init {
        val logging = HttpLoggingInterceptor()
        // BODY level logs full request and response bodies, including the uploaded bike data.
        logging.level = HttpLoggingInterceptor.Level.BODY

        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(logging)

        // The base URL comes from the JVM system property sync.url when set, otherwise from the
        // built-in default; Retrofit requires it to end with a slash.
        val builder = Retrofit.Builder()
            .baseUrl(System.getProperty("sync.url", "https://sync.example/warehouse/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(httpClient.build())
        val retrofit = builder.build()

        // Gson converts the bodies, and the RxJava2 adapter lets RestService methods return
        // Observable and Single.
        restService = retrofit.create(RestService::class.java)
    }
}
