/*
 * Room query result that groups one embedded Bike with its child rows.
 */
package net.prilevex.eagleeye.mybikesetup.data

import androidx.room.Embedded
import androidx.room.Relation

data class BikeAndSetups(
    @Embedded var bike: Bike
) {

    @Relation(parentColumn = "id", entityColumn = "bikeId")
    var setups: List<Setup> = mutableListOf()
    @Relation(parentColumn = "id", entityColumn = "bikeId")
    var todos: List<ToDo> = mutableListOf()
}
