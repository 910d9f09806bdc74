package net.prilevex.eagleeye.mybikesetup.data

/**
 * One named value of a setup card; DatabaseService.SetupItemConverter stores the lists as JSON.
 */
data class SetupItem(
    var name: String,
    var value: String
)
