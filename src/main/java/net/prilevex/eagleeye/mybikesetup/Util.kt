/*
 * Small stateless helpers that hand work to the platform from a given Context: hiding the soft
 * keyboard for a view's window, opening a URL through an ACTION_VIEW intent, and starting an email
 * to one address through a chooser.
 */
package net.prilevex.eagleeye.mybikesetup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager

object Util {

    fun hideKeyboard(view: View?, context: Context) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun openBrowser(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun sendEmail(context: Context, to: String, subject: String, chooserTitle: String) {
        // ACTION_SENDTO with a bare mailto: URI offers only mail apps; the address goes in
        // EXTRA_EMAIL as a one-element array.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
