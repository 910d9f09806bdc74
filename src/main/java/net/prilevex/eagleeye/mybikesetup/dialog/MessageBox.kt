/*
 * Builds and shows three AppCompat alert dialogs through static companion functions: an editable
 * user-id prompt that hands its text back through a callback, a startup info dialog whose OK
 * button clears a settings flag, and a plain info message. Each function makes its own
 * AlertDialog.Builder and shows the dialog at once, and no state is kept between calls.
 */
package net.prilevex.eagleeye.mybikesetup.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.services.SettingsService

class MessageBox {

    companion object {

        /**
         * Starts the edit field empty by delegating with an empty string.
         */
        fun showUserIdImportDialog(context: Context, resultListener: (AlertDialog, Boolean, String) -> Unit) {
            showUserIdImportDialog(context, "", resultListener)
        }

        /**
         * The callback gets the dialog, true for OK or false for Cancel, and the current text. OK
         * leaves the dialog open, so the listener must dismiss it once it accepts the value.
         * Closing by back press calls no listener.
         */
        fun showUserIdImportDialog(context: Context, string: String, resultListener: (AlertDialog, Boolean, String) -> Unit) {

            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(context.getString(R.string.import_user_id_title))

            val inflater = LayoutInflater.from(context)
            // Inflated with a null parent because the dialog supplies the container; the layout
            // must hold an EditText with id edit.
            val dialogView = inflater.inflate(R.layout.dialog_import, null)
            val editText = dialogView.findViewById<EditText>(R.id.edit)
            editText.setText(string)

            alertDialog.setView(dialogView)

            alertDialog.setPositiveButton(android.R.string.ok, null)
            alertDialog.setNegativeButton(android.R.string.cancel, null)

            val dialog = alertDialog.create()

            // Buttons are wired after showing so the positive button does not dismiss the dialog
            dialog.setOnShowListener {
                val b = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                b.setOnClickListener {
                    resultListener(dialog, true, editText.text.toString())
                }
                val c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                c.setOnClickListener {
                    // Cancels first, so the listener always sees an already closed dialog on the
                    // false path.
                    dialog.cancel()
                    resultListener(dialog, false, editText.text.toString())
                }
            }

            dialog.show()
        }


        fun showStartupInfoDialog(context: Context) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(context.getString(R.string.update_dialog_title))

            alertDialog.setView(R.layout.dialog_version22)

            // Only OK clears the flag; closing the dialog any other way leaves it unchanged.
            alertDialog.setPositiveButton(android.R.string.ok) { _, _ ->
                SettingsService.getInstance(context).shoudShowUpdateDialog = false
            }

            alertDialog.show()
        }


        fun showInfoDialog(context: Context, message: String) {
            val alertDialog = AlertDialog.Builder(context)
            alertDialog.setTitle(context.getString(R.string.dialog_info_title))

            alertDialog.setMessage(message)

            // Empty handler: the button only dismisses the dialog.
            alertDialog.setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int -> }

            alertDialog.show()
        }

    }

}
