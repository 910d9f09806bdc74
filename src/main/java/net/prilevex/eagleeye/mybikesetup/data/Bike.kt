/*
 * Room entity storing a bike's name and image; the database generates the id.
 */
package net.prilevex.eagleeye.mybikesetup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Bike(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var name: String,
    var image: String
)
