package net.prilevex.eagleeye.mybikesetup

import android.os.Bundle

import net.prilevex.eagleeye.mybikesetup.data.Bike
import net.prilevex.eagleeye.mybikesetup.data.Setup
import net.prilevex.eagleeye.mybikesetup.fragments.MainPageFragmetInterface

/**
 * One page on MainPageModel's own back stack. Entries compare by value, bundles by their content,
 * so navigating again to the page on top pushes no second entry.
 */
abstract class BackstackEntry {
    abstract val title: String
    abstract val fragmentKey: String
}

/**
 * Turns a Bundle into a map from each key to its value, so two different Bundle objects holding
 * the same pairs give equal maps. For example, two Bundles that each hold only "id" to 3 compare
 * equal here.
 */
private fun Bundle.content() = keySet().associateWith { get(it) }

data class SimpleBackstackEntry(
    val classType: Class<out MainPageFragmetInterface>,
    override val title: String,
    override val fragmentKey: String,
    val bundle: Bundle
) : BackstackEntry() {
    /**
     * Two entries are equal only if they have the same page class, title and key and Bundles of
     * the same content.
     */
    override fun equals(other: Any?) = other is SimpleBackstackEntry && other.classType == classType &&
            other.title == title && other.fragmentKey == fragmentKey && other.bundle.content() == bundle.content()

    /**
     * Hashes only the class and the Bundle content, a subset of the fields equals compares, so
     * entries that are equal still get the same hash.
     */
    override fun hashCode() = classType.hashCode() * 31 + bundle.content().hashCode()
}

/**
 * Uses the generated data-class equality, which relies on the equals of Bike and Setup.
 */
data class SetupBackstrackEntry(
    val bike: Bike,
    val setup: Setup,
    override val title: String,
    override val fragmentKey: String
) : BackstackEntry()

data class TodoBackstrackEntry(
    val bike: Bike,
    override val title: String,
    override val fragmentKey: String
) : BackstackEntry()

data class InventoryBackstrackEntry(
    val bundle: Bundle,
    override val title: String,
    override val fragmentKey: String
) : BackstackEntry() {
    override fun equals(other: Any?) = other is InventoryBackstrackEntry && other.title == title &&
            other.fragmentKey == fragmentKey && other.bundle.content() == bundle.content()

    /**
     * Hashes only the Bundle content, which equals also compares, so equal entries hash alike.
     */
    override fun hashCode() = bundle.content().hashCode()
}
