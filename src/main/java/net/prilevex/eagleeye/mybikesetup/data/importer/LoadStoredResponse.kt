/*
 * Carries three string values; data-class equality compares all three fields.
 */
package net.prilevex.eagleeye.mybikesetup.data.importer

data class LoadStoredResponse(
    val id: String,
    val uuid: String,
    val value: String,
)
