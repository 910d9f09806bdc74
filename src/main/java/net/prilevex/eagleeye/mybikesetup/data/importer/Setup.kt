/*
 * Groups fork, shock and misc setup item lists; the list references are reassignable.
 */
package net.prilevex.eagleeye.mybikesetup.data.importer

data class Setup(
    val id: Int,
    val name: String,
    var forkSetups: List<SetupItem>,
    var shockSetups: List<SetupItem>,
    var miscSetups: List<SetupItem>,
)
