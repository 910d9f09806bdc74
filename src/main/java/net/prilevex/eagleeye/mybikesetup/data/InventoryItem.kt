package net.prilevex.eagleeye.mybikesetup.data

/**
 * Only id, manufacturer, category, model and status are required; the rest have defaults.
 */
data class InventoryItem(

        var id: Int?,
        var manufacturer: String,
        var category: String,
        var model: String,
        var status: Int,
        var ean: String = "",
        var imageUrl: String = "",
        var amount: Int = 0,
        var comment: String = ""
)
