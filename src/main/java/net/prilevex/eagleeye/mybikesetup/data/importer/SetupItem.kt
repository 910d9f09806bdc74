/*
 * Pairs a name with a value as strings, both mutable after construction.
 */
package net.prilevex.eagleeye.mybikesetup.data.importer

data class SetupItem(
    var name: String,
    var value: String,
)
