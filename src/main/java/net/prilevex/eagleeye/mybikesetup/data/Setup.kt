/*
 * Room entity for a named setup that belongs to one bike through bikeId.
 */
package net.prilevex.eagleeye.mybikesetup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Setup(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    val bikeId: Int,
    var name: String,
    var forkSetups: MutableList<SetupItem>,
    var shockSetups: MutableList<SetupItem>,
    var miscSetups: MutableList<SetupItem>
) {
}
