/*
 * Holds a to-do's fixed id plus a mutable checked flag and text.
 */
package net.prilevex.eagleeye.mybikesetup.data.importer

data class Todo(
    val id: Int,
    var checked: Boolean,
    var text: String,
)
