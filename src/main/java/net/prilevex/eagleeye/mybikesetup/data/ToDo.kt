/*
 * Room entity for a checklist entry tied to a bike through bikeId, with a checked flag.
 */
package net.prilevex.eagleeye.mybikesetup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ToDo(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    val bikeId: Int,
    var text: String,
    var checked: Boolean
) {
}
