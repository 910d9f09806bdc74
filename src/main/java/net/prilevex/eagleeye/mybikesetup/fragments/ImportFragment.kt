/*
 * Screen where a user id is typed in or received, checked through SettingsViewModel, and on
 * success the back stack is cleared and the start page opened. onCreate resolves the id from the
 * arguments, either a plain uuid or a uri whose last path segment replaces it, and gets the view
 * model. onActivityCreated then fills the field and wires the floating button, whose handler
 * relies on that view model.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.model.SettingsViewModel

class ImportFragment : MainPageFragmetInterface() {


    private var uri: Uri? = null
    private var uuid: String? = null
    private lateinit var viewModel: SettingsViewModel


    companion object {
        /**
         * Argument keys for the incoming uri string and plain user id.
         */
        val URI = "uri"
        val UUID = "uuid"

        fun newInstance() = ImportFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A cached fragment is created again on each opening; only this opening's arguments count.
        uri = null
        arguments?.let {
            if (it.getString(URI) != null) {
                uri = Uri.parse(it.getString(URI))
            }
            // Read even when a uri is present, but the uri block below then overwrites it.
            uuid    = it.getString(UUID)
        }

        // The last path segment of the uri is the user id
        uri?.let { it0 ->
            it0.path?.let {
                // Example: path "/import/abc123" splits into "", "import", "abc123", giving
                // "abc123"; a trailing slash as in "/import/abc/" leaves an empty id.
                val splt = it.split('/')
                uuid = splt[splt.size - 1]
            }
        }

        // Get view model
        viewModel = ViewModelProviders.of(this).get(SettingsViewModel::class.java)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // requireView succeeds here because onCreateView has already returned the inflated layout.
        requireView().findViewById<EditText>(R.id.edittext).setText(uuid)
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(View.OnClickListener {
            val input = requireView().findViewById<EditText>(R.id.edittext)
            val uuid = input.text.toString()
            // Ids under three characters, such as "ab", are rejected locally without calling the
            // view model.
            if (uuid.length < 3) {
                Toast.makeText(context, "Please enter a walid user id", Toast.LENGTH_LONG).show()
                return@OnClickListener
            }

            viewModel.checkUuid(uuid) {
                if (it) {
                    // Calls popFragmentBack once per entry counted before the loop, then navigates
                    // so the start page follows an emptied stack.
                    val entryCount = fragmentManager!!.backStackEntryCount
                    var i = entryCount
                    while (i > 0) {
                        popFragmentBack()
                        i--
                    }
                    navigateTo(StartPageFragment::class.java, context!!.getString(R.string.app_name), "")

                } else {
                    Toast.makeText(context, "Error ocoured while loading data", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_import, container, false)
    }

    override fun initMe(savedInstanceState: Bundle?) {
    }

    override fun onBackKeyPressed(): Boolean {
        return false
    }

}
