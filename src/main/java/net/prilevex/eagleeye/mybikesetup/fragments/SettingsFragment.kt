/*
 * Runs the settings screen, which reads and writes its state through a SettingsViewModel that
 * onActivityCreated fetches. LiveData observers copy the view model's values into the views: the
 * user id with its QR code, sync progress, success and error messages, and each switch. Switch and
 * button listeners send the user's choices back to the view model, so a switch shows whatever the
 * model reports. The options menu is built from the sync flag and the advanced-mode field and is
 * rebuilt with invalidateOptionsMenu when either changes. A barcode scan started from the menu
 * comes back through onActivityResult and opens ImportFragment with the scanned text.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.zxing.BarcodeFormat
import com.google.zxing.integration.android.IntentIntegrator

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.Util
import net.prilevex.eagleeye.mybikesetup.model.SettingsViewModel

class SettingsFragment : MainPageFragmetInterface() {
    /**
     * Assigned only in onActivityCreated; the menu callbacks read it, so reading it before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: SettingsViewModel

    companion object {
        fun newInstance() = SettingsFragment()
    }

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Inflates this fragment's entries only while sync is enabled, so with sync off nothing is
     * added. Once adavancedMode is true, the entry that turns it on is hidden and the upload and
     * download entries are shown. The safe calls skip any id the menu resource does not contain.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (viewModel.enableSyncButton.value == true) {
            inflater.inflate(R.menu.fragment_settings_menu, menu)
            menu.findItem(R.id.uploadButton)?.isVisible = viewModel.adavancedMode
            menu.findItem(R.id.downloadButton)?.isVisible = viewModel.adavancedMode
            menu.findItem(R.id.advancedMode)?.isVisible = !viewModel.adavancedMode
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.advancedMode -> {
                // adavancedMode is a plain field, not LiveData, so nothing observes it;
                // invalidateOptionsMenu makes onCreateOptionsMenu run again and apply the new
                // visibility.
                viewModel.adavancedMode = true
                activity?.invalidateOptionsMenu()
                return true
            }
            R.id.downloadButton -> viewModel.downloadBikes()
            R.id.uploadButton -> viewModel.uploadBikes()
            R.id.camera -> {
                // forSupportFragment routes the scanner's result to this fragment's
                // onActivityResult, not to the activity's.
                IntentIntegrator.forSupportFragment(this@SettingsFragment).initiateScan()
                return true
            }
            R.id.changeUserId -> {
                navigateTo(ImportFragment::class.java, "Import", "", true)
                return true
            }
        }
        return false
    }

    override fun initMe(savedInstanceState: Bundle?) {
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)

        // Scoped to this fragment, so the same view model instance is returned again after a
        // configuration change.
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)

        val domain = getString(R.string.web_url)
        // Both labels start with a link to the bare domain; the guid observer later replaces
        // urlLabel's link with one to the user's page.
        val urlText = Html.fromHtml("<a href=\"https://$domain\">$domain</a>")

        requireView().findViewById<TextView>(R.id.urlLabel2).apply {
            text = urlText
            // LinkMovementMethod is what makes the anchor in the Spanned text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        requireView().findViewById<TextView>(R.id.urlLabel).apply {
            text = urlText
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Always writes the id text, even a null or blank one, and only then returns early, so the
        // QR images and the page link keep their previous content when the id becomes blank.
        viewModel.guid.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(guid: String?) {
                requireView().findViewById<TextView>(R.id.userIdView).text = guid
                if (guid.isNullOrBlank()) return
                // QR code pointing to the user's page on the web site
                try {
                    // Encodes the full page URL as a 300 by 300 QR bitmap; the small image and the
                    // full-screen overlay share the same bitmap.
                    val img = viewModel.encodeAsBitmap(
                            "https://$domain/$guid", BarcodeFormat.QR_CODE, 300, 300
                    )
                    if (img != null) {
                        requireView().findViewById<ImageView>(R.id.imageView).apply {
                            setImageBitmap(img)
                        }
                        requireView().findViewById<ImageView>(R.id.bigQRCodeImage).apply {
                            setImageBitmap(img)
                        }
                    }
                } catch (e: Exception) {
                    // A failed encode is only logged, and the link label below is still updated.
                    Log.e("SettingsFragment", e.message, e)
                }
                // Replaces the domain-only link set earlier with one to the user's page, showing
                // at most the first 10 characters of the id (an imported id may be shorter).
                requireView().findViewById<TextView>(R.id.urlLabel).apply {
                    // The early return on a blank id is what makes guid!! hold here. For a
                    // 36-character id, the visible text ends with the first 10 characters plus
                    // "...", while the href keeps the whole id.
                    text = Html.fromHtml("<a href=\"https://$domain/$guid\">$domain/${guid!!.take(10)}...</a>")
                }
            }
        })
        // Shows the progress bar only while a sync runs; a null value would throw at the !!.
        viewModel.syncRunning.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(syncRunning: Boolean?) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).apply {
                    visibility = if (syncRunning!!) View.VISIBLE else View.GONE
                }
            }
        })
        // The success and error observers each clear the other view, so only the message posted
        // last is shown.
        viewModel.successMsg.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(msg: String?) {
                requireView().findViewById<TextView>(R.id.successMsgView).apply {
                    text = msg
                }
                requireView().findViewById<TextView>(R.id.errorMsgView).apply {
                    text = ""
                }
            }
        })
        viewModel.errorMsg.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(msg: String?) {
                requireView().findViewById<TextView>(R.id.errorMsgView).apply {
                    text = msg
                }
                requireView().findViewById<TextView>(R.id.successMsgView).apply {
                    text = ""
                }
            }
        })
        // Because onCreateOptionsMenu reads this value, the menu is rebuilt after every change.
        // Setting isChecked calls switch1's listener only when the state actually changes, and
        // that call sends the same value back through syncEnabled.
        viewModel.enableSyncButton.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(enableSyncButton: Boolean?) {
                requireView().findViewById<RelativeLayout>(R.id.subarea).apply {
                    if (enableSyncButton!!) {
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
                requireView().findViewById<Switch>(R.id.switch1).apply {
                    isChecked = enableSyncButton!!
                }
                requireView().findViewById<ImageButton>(R.id.syncButton).apply {
                    isEnabled = enableSyncButton!!
                }
                activity?.invalidateOptionsMenu()
            }
        })
        // Same pattern as the sync flag: it toggles pukyArea's visibility and mirrors the value
        // into pukySwitch.
        viewModel.enablePukyMode.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(enablePukyMode: Boolean?) {
                requireView().findViewById<RelativeLayout>(R.id.pukyArea).apply {
                    if (enablePukyMode!!) {
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
                requireView().findViewById<Switch>(R.id.pukySwitch).apply {
                    isChecked = enablePukyMode!!
                }
            }
        })
        viewModel.enableStartOnMainpage.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(enableStartOnMainpage: Boolean?) {
                requireView().findViewById<Switch>(R.id.startPageSwitch).apply {
                    isChecked = enableStartOnMainpage!!
                }
            }
        })
        viewModel.enableNoExitDialog.observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(enableNoExitDialog: Boolean?) {
                requireView().findViewById<Switch>(R.id.noEndSwitch).apply {
                    isChecked = enableNoExitDialog!!
                }
            }
        })

        // Listeners are attached after the observers are registered; each sends the user's action
        // to the matching view-model method.
        requireView().findViewById<ImageButton>(R.id.syncButton).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    viewModel.sync()
                }
            })
        }
        // The switch's displayed state comes from the enableSyncButton observer above, not from
        // this listener.
        requireView().findViewById<Switch>(R.id.switch1).apply {
            setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                        buttonView: CompoundButton?,
                        isChecked: Boolean
                ) {
                    viewModel.syncEnabled(isChecked)
                }
            })
        }
        requireView().findViewById<Switch>(R.id.pukySwitch).apply {
            setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                        buttonView: CompoundButton?,
                        isChecked: Boolean
                ) {
                    viewModel.pukyMode(isChecked)
                }
            })
        }
        requireView().findViewById<Switch>(R.id.startPageSwitch).apply {
            setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                        buttonView: CompoundButton?,
                        isChecked: Boolean
                ) {
                    viewModel.startOnMainpage(isChecked)
                }
            })
        }
        requireView().findViewById<Switch>(R.id.noEndSwitch).apply {
            setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                        buttonView: CompoundButton?,
                        isChecked: Boolean
                ) {
                    viewModel.noExitDialog(isChecked)
                }
            })
        }
        // Copies the current guid to the clipboard only while sync is enabled. Returning false
        // otherwise leaves the long click unconsumed. enableSyncButton.value!! needs the LiveData
        // to hold a value by then.
        requireView().findViewById<TextView>(R.id.userIdView).apply {
            setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    if (viewModel.enableSyncButton.value!!) {
                        val uuid = viewModel.guid.value
                        ContextCompat.getSystemService(this@SettingsFragment.context!!, ClipboardManager::class.java)!!.setPrimaryClip(
                                ClipData.newPlainText("uuid", uuid)
                        )
                        Toast.makeText(this@SettingsFragment.context, getString(R.string.msg_uuid_copied), Toast.LENGTH_LONG)
                                .show()
                        return true
                    }
                    return false
                }
            })
        }

        // Called once all observers are in place, so whatever message the view model posts reaches
        // successMsgView.
        viewModel.updateSuccessMsg()

        requireView().findViewById<TextView>(R.id.versionLabel).apply {
            text = "Version: 2.2.4 (3822)"
        }
        // Util.sendEmail receives the recipient, subject and chooser title, all read from string
        // resources.
        requireView().findViewById<ImageView>(R.id.contactEmail).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Util.sendEmail(
                            this@SettingsFragment.context!!,
                            this@SettingsFragment.context!!.getString(R.string.contact_email_to),
                            this@SettingsFragment.context!!.getString(R.string.contact_email_subject),
                            this@SettingsFragment.context!!.getString(R.string.contact_email_choosertitle)
                    )
                }
            })
        }
        // The help dialog's whole content is the component_settings_help layout; it has no
        // buttons, so it closes only through the dialog's normal cancel paths.
        requireView().findViewById<ImageView>(R.id.helpButton).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AlertDialog.Builder(this@SettingsFragment.context!!)
                            .setView(R.layout.component_settings_help)
                            .show()
                }
            })
        }
        // Tapping the overlay fades it out over 300 ms and then sets it to GONE. A view at alpha 0
        // that is still visible would keep catching touches over the screen.
        requireView().findViewById<ConstraintLayout>(R.id.fullScreenImage).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requireView().findViewById<ConstraintLayout>(R.id.fullScreenImage)
                            .animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    // The safe call copes with findViewById returning null here.
                                    requireView().findViewById<ConstraintLayout>(R.id.fullScreenImage)
                                            ?.visibility = View.GONE
                                }
                            })
                }
            })
        }
        // Tapping the small QR image opens the full-screen overlay with a 300 ms fade-in.
        requireView().findViewById<ImageView>(R.id.imageView).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requireView().findViewById<ConstraintLayout>(R.id.fullScreenImage).apply {
                        // Alpha is set to 0 before the view becomes VISIBLE so the overlay does
                        // not appear at full opacity for one frame.
                        alpha = 0f
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.fullScreenImage)
                            ?.visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.fullScreenImage)
                            .animate()
                            .alpha(1f)
                            .setDuration(300)
                            .setListener(null)
                }
            })
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for request codes the scanner did not start, so other
        // results fall through untouched.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        scanResult?.also { result ->
            if (result.contents != null && result.contents != "") {
                val extras = Bundle()
                if (result.contents.startsWith("http")) {
                    extras.putString(ImportFragment.URI, result.contents)
                } else {
                    extras.putString(ImportFragment.UUID, result.contents)
                }
                navigateTo(ImportFragment::class.java, "Import", "", false, extras)
            }
        }
    }

    /**
     * Returns false on every back press, leaving the handling to the caller.
     */
    override fun onBackKeyPressed(): Boolean {
        return false
    }
}
