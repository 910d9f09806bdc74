/*
 * Holds one bike's id, name, setups and to-do items; every property is read-only.
 */
package net.prilevex.eagleeye.mybikesetup.data.importer

data class Bike(
    val id: Int,
    val name: String,
    val setups: List<Setup>,
    val todos: List<Todo>,
)
