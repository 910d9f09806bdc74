/*
 * Room entity for an inventory part, identified by manufacturer, category and model.
 */
package net.prilevex.eagleeye.mybikesetup.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class InventoryItem(

        @PrimaryKey(autoGenerate = true) var id: Int?,
        var manufacturer: String,
        var category: String,
        var model: String,
        var status: Int,
        var ean: String = "",
        var imageUrl: String = "",
        var amount: Int = 0,
        var comment: String = ""
)
