/*
 * Abstract base for the main-page fragments. Subclasses supply initMe and onBackKeyPressed. Page
 * changes are not done here: navigateTo and popFragmentBack pass their arguments unchanged to each
 * registered FragmentNavigationListener, in registration order. With no listener registered, both
 * calls do nothing.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.os.Bundle

import androidx.fragment.app.Fragment

import net.prilevex.eagleeye.mybikesetup.services.FragmentNavigationListener

abstract class MainPageFragmetInterface : Fragment() {

    abstract fun initMe(savedInstanceState: Bundle?)
    abstract fun onBackKeyPressed() : Boolean

    /**
     * The arguments are copied into the saved state, because the pages read their keys from it
     * first after a recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        arguments?.let { outState.putAll(it) }
    }

    val navigationListeners = arrayListOf<FragmentNavigationListener>()

    /**
     * Duplicates are not filtered, so a listener registered twice receives every call twice.
     */
    fun registerForNavigation(listener: FragmentNavigationListener) {
        navigationListeners.add(listener)
    }

    fun navigateTo(
        fragmentClass: Class<out MainPageFragmetInterface>,
        title: String,
        fragmentKey: String,
        backstack: Boolean = false,
        param: Any? = null,
        param2: Any? = null
    ) {
        navigationListeners.forEach {
            it.fragmentNavigateTo(fragmentClass, title, fragmentKey, backstack, param, param2)
        }
    }

    fun popFragmentBack(obj: Any? = null) {
        navigationListeners.forEach {
            it.popFragmentBack(obj)
        }
    }

}
