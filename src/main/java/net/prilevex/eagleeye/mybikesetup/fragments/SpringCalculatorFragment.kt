/*
 * Spring calculator page. onActivityCreated fills four spinners from string-array resources and
 * gets a SpringCalculatorViewModel scoped to this fragment. It wires two LiveData observers to the
 * result views and sets a click handler on the button. A click checks the three numeric fields,
 * then passes their values and the spinner choices to calc. The view model's resultV1 and resultV2
 * then reach the observers. Only the resultV1 observer shows the result views, so resultV2 text
 * can sit in hidden views until resultV1 emits.
 */
package net.prilevex.eagleeye.mybikesetup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import net.prilevex.eagleeye.mybikesetup.R
import net.prilevex.eagleeye.mybikesetup.Util
import net.prilevex.eagleeye.mybikesetup.model.SpringCalculatorViewModel

class SpringCalculatorFragment : MainPageFragmetInterface() {

    companion object {
        fun newInstance(): SpringCalculatorFragment {
            return SpringCalculatorFragment()
        }
    }

    private lateinit var viewModel: SpringCalculatorViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spring_calculator, container, false)
    }

    /**
     * Does nothing; all of this page's setup is in onActivityCreated.
     */
    override fun initMe(savedInstanceState: Bundle?) { }

    /**
     * Always false, whatever the page's state.
     */
    override fun onBackKeyPressed(): Boolean {
        return false
    }

    /**
     * Every lookup below uses requireView, which throws if onCreateView has not produced a view.
     * onActivityCreated runs after onCreateView, so the view exists here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Position 0 of the sag spinner sends false as calc's last argument, and every other
        // position sends true.
        ArrayAdapter.createFromResource(
            this@SpringCalculatorFragment.requireContext(),
            R.array.sag,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.sagField).adapter = adapter
        }

        ArrayAdapter.createFromResource(
            this@SpringCalculatorFragment.requireContext(),
            R.array.weight,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.weightGramsSpinner).adapter = adapter
        }

        // The travel and stroke spinners share R.array.inch. For each of them, position 0 sends
        // true for its flag in calc.
        ArrayAdapter.createFromResource(
            this@SpringCalculatorFragment.requireContext(),
            R.array.inch,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.wheelTravelMetrigSpinner).adapter = adapter
        }

        ArrayAdapter.createFromResource(
            this@SpringCalculatorFragment.requireContext(),
            R.array.inch,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.wheelStrokeMetrigSpinner).adapter = adapter
        }



        // Scoped to this fragment, so the view model outlives a recreation. LiveData then
        // redelivers its last values to the new observers, which restores the results shown.
        viewModel =
            ViewModelProviders.of(this@SpringCalculatorFragment).get(SpringCalculatorViewModel::class.java)

        // Bound to viewLifecycleOwner, so updates stop once the fragment's view is destroyed.
        viewModel.resultV1.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(resultText: String?) {
                // Shows all four result views, including those for resultV2, whenever resultV1
                // emits.
                this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultView1).visibility = View.VISIBLE
                this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultView2).visibility = View.VISIBLE
                this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultTitle).visibility = View.VISIBLE
                this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultTitle2).visibility = View.VISIBLE
                this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultView1).text = "$resultText lbs"
            }
        })

        viewModel.resultV2.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(resultText: String?) {
                // Sets only the text. Visibility is left to the resultV1 observer and the invalid
                // branch of the click handler.
                this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultView2).text = "$resultText lbs"
            }
        })

        this@SpringCalculatorFragment.requireView().findViewById<Button>(R.id.calcButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Empty fields and text that is no number, such as a lone ".", are rejected, so
                // toFloat() below only sees numbers.
                val invalid = this@SpringCalculatorFragment.requireView().findViewById<EditText>(R.id.weightField).text.toString().toFloatOrNull() == null ||
                        this@SpringCalculatorFragment.requireView().findViewById<EditText>(R.id.travelField).text.toString().toFloatOrNull() == null ||
                        this@SpringCalculatorFragment.requireView().findViewById<EditText>(R.id.shockField).text.toString().toFloatOrNull() == null

                // Invalid input hides the four result views but keeps their old text, and calc is
                // not called.
                if (invalid) {
                    this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultView1).visibility = View.INVISIBLE
                    this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultView2).visibility = View.INVISIBLE
                    this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultTitle).visibility = View.INVISIBLE
                    this@SpringCalculatorFragment.requireView().findViewById<TextView>(R.id.resultTitle2).visibility = View.INVISIBLE
                } else {
                    // Hides the keyboard before calculating, so the result views are not left
                    // under it.
                    Util.hideKeyboard(this@SpringCalculatorFragment.requireView().findViewById<Button>(R.id.calcButton), this@SpringCalculatorFragment.requireContext())

                    // Arguments are passed as value, flag pairs in the order weight, travel,
                    // stroke, then the sag flag. For example, weightField "75" with
                    // weightGramsSpinner at position 0 gives calc(75.0f, true, ...).
                    viewModel.calc(
                        this@SpringCalculatorFragment.requireView().findViewById<EditText>(R.id.weightField).text.toString().toFloat(),
                        this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.weightGramsSpinner).selectedItemPosition == 0,
                        this@SpringCalculatorFragment.requireView().findViewById<EditText>(R.id.travelField).text.toString().toFloat(),
                        this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.wheelTravelMetrigSpinner).selectedItemPosition == 0,
                        this@SpringCalculatorFragment.requireView().findViewById<EditText>(R.id.shockField).text.toString().toFloat(),
                        this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.wheelStrokeMetrigSpinner).selectedItemPosition == 0,
                        this@SpringCalculatorFragment.requireView().findViewById<Spinner>(R.id.sagField).selectedItemPosition != 0
                    )
                }

            }
        })
    }
}
