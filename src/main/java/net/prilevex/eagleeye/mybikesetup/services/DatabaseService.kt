/*
 * Defines the app's Room database over bikes, setups, inventory items and to-dos, and hands out
 * one shared instance through getDatabase. The nested converter stores setup item lists as JSON
 * text. The first call builds the database with migrations that carry older files up to version 6.
 * It also adds a creation callback that seeds defaults on a background thread. replaceDatabase
 * swaps all bike data for a supplied list.
 */
package net.prilevex.eagleeye.mybikesetup.services

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.concurrent.Executors

import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.BikeAndSetups
import net.prilevex.eagleeye.mybikesetup.data.InventoryItem
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.data.SetupItem
import net.prilevex.eagleeye.mybikesetup.data.ToDo

/**
 * Room runs the migrations in a chain up to this version, so a file at version 3 passes through
 * 3_4, 4_5 and 5_6 in turn.
 */
@Database(entities = [Bike::class, Setup::class, InventoryItem::class, ToDo::class], version = 6, exportSchema = true)
@TypeConverters(DatabaseService.SetupItemConverter::class)
abstract class DatabaseService : RoomDatabase() {
  /**
   * Room uses this pair to keep a List<SetupItem> in one text column, written as a JSON array and
   * read back.
   */
  class SetupItemConverter {
    @TypeConverter
    fun fromString(value: String): List<SetupItem> {
      // The TypeToken keeps the generic element type at runtime, so Gson builds SetupItem objects.
      val listType = object : TypeToken<List<SetupItem>>() {}.type
      return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromList(list: List<SetupItem>): String {
      return Gson().toJson(list)
    }
  }

  abstract val bikesService: BikeServices
  abstract val inventoryService: InventoryService

  companion object {
    private var instance: DatabaseService? = null
    fun getDatabase(context: Context): DatabaseService {
      // Building happens only while instance is null, so later calls skip straight to the return.
      if (instance == null) {
        try {
          val migration_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
              database.execSQL("CREATE TABLE IF NOT EXISTS InventoryItem (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, manufacturer TEXT NOT NULL, category TEXT NOT NULL, model TEXT NOT NULL, status INTEGER NOT NULL, ean TEXT NOT NULL, imageUrl TEXT  NOT NULL);")
            }
          }

          val migration_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
              database.execSQL("CREATE TABLE IF NOT EXISTS InventoryItem (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, manufacturer TEXT NOT NULL, category TEXT NOT NULL, model TEXT NOT NULL, status INTEGER, ean TEXT NOT NULL, imageUrl TEXT  NOT NULL); DROP TABLE InventoryItem;")
            }
          }

          val migration_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
              database.execSQL("CREATE TABLE IF NOT EXISTS InventoryItem (id INTEGER PRIMARY KEY AUTOINCREMENT, manufacturer TEXT NOT NULL, category TEXT NOT NULL, model TEXT NOT NULL, status INTEGER NOT NULL, ean TEXT NOT NULL, imageUrl TEXT NOT NULL);")
              // Room opens the file lazily, after build has set instance, so this thread reaches
              // the DAO through getDatabase; setupDefaults skips ids already present.
              Executors.newSingleThreadScheduledExecutor().execute {
                getDatabase(context).inventoryService.setupDefaults()
              }
            }
          }

          val migration_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
              // Dropping and recreating the table loses the inventory rows held at version 4; the
              // executor below refills the nine defaults.
              database.execSQL("DROP TABLE InventoryItem")
              database.execSQL("CREATE TABLE IF NOT EXISTS InventoryItem (id INTEGER NULL PRIMARY KEY AUTOINCREMENT, manufacturer TEXT NOT NULL, category TEXT NOT NULL, model TEXT NOT NULL, status INTEGER NOT NULL, ean TEXT NOT NULL, imageUrl TEXT NOT NULL);")
              Executors.newSingleThreadScheduledExecutor().execute {
                getDatabase(context).inventoryService.setupDefaults()
              }
            }
          }

          val migration_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
              // SQLite needs a default for a NOT NULL column added by ALTER TABLE, so existing
              // rows receive it.
              database.execSQL("ALTER TABLE InventoryItem ADD amount INTEGER NOT NULL DEFAULT 'null';")
              database.execSQL("ALTER TABLE InventoryItem ADD comment TEXT NOT NULL DEFAULT 'null';")
              Executors.newSingleThreadScheduledExecutor().execute {
                getDatabase(context).inventoryService.setupDefaults()
              }
            }
          }
          instance = Room.databaseBuilder(context.applicationContext,
              DatabaseService::class.java, "bikes_db")
              .addCallback(object : Callback() {
                // onCreate runs only for a fresh file, so new installs get bike and inventory
                // defaults here, while upgraded files get inventory defaults from the later
                // migrations.
                override fun onCreate(db: SupportSQLiteDatabase) {
                  Executors.newSingleThreadScheduledExecutor().execute {
                    getDatabase(context).bikesService.setupDefaults(context)
                    getDatabase(context).inventoryService.setupDefaults()
                  }
                }

                override fun onOpen(db: SupportSQLiteDatabase) {}
              })
              .addMigrations(migration_1_2)
              .addMigrations(migration_2_3)
              .addMigrations(migration_3_4)
              .addMigrations(migration_4_5)
              .addMigrations(migration_5_6)
              .build()
        } catch (ex: Exception) {
          // A failure while building is logged and reported to Crashlytics instead of being thrown
          // from here.
          Log.i("Database", ex.message)
          Crashlytics.logException(ex)
        }
      }
      return instance as DatabaseService
    }
  }

  /**
   * Clears to-dos, setups and bikes, then inserts each bike followed by its setups and to-dos; an
   * empty list leaves all three tables empty. It calls the DAO directly, so with this builder it
   * must run off the main thread.
   */
  fun replaceDatabase(bikes: List<BikeAndSetups>) {

    with(bikesService) {
      deleteTodo()
      deleteSetups()
      deleteBikes()
      bikes.forEach { bikeAndSetups ->
        ins(bikeAndSetups.bike)
        bikeAndSetups.setups.forEach { setup ->
          ins(setup)
        }
        bikeAndSetups.todos.forEach { todo ->
          ins(todo)
        }
      }
    }
  }
}
