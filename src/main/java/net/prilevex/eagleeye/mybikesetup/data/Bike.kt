package net.prilevex.eagleeye.mybikesetup.data

/**
 * Every field is var, so reassigning one changes equals and hashCode.
 */
data class Bike(
    var id: Int?,
    var name: String,
    var image: String
)
