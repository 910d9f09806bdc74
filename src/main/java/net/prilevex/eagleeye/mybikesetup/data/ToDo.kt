package net.prilevex.eagleeye.mybikesetup.data

/**
 * bikeId is fixed after construction, while text and checked stay reassignable.
 */
data class ToDo(
    var id: Int?,
    val bikeId: Int,
    var text: String,
    var checked: Boolean
) {
}
