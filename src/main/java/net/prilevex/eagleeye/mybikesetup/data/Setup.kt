package net.prilevex.eagleeye.mybikesetup.data

/**
 * bikeId is val and cannot be reassigned; copy(bikeId = ...) makes a new Setup instead.
 */
data class Setup(
    var id: Int?,
    val bikeId: Int,
    var name: String,
    var forkSetups: MutableList<SetupItem>,
    var shockSetups: MutableList<SetupItem>,
    var miscSetups: MutableList<SetupItem>
) {
}
