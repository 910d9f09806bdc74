/*
 * Lets a fragment ask its host to open another main-page fragment or to pop back with a value.
 */
package net.prilevex.eagleeye.mybikesetup.services

import net.prilevex.eagleeye.mybikesetup.fragments.MainPageFragmetInterface

interface FragmentNavigationListener {
  fun fragmentNavigateTo(fragmentClass: Class<out MainPageFragmetInterface>, title: String, fragmentKey: String, backstack: Boolean = true, params: Any? = null, params2: Any? = null)
  fun popFragmentBack(obj: Any?)

}
