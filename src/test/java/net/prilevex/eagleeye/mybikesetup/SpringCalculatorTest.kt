/*
 * Checks the spring rate calculator both through its page and directly through
 * SpringCalculatorViewModel. The page test fills weight, travel and stroke, picks entry 1 in both
 * unit spinners and reads two rates with a lbs suffix. The model test calls calc with raw numbers
 * and flags and reads resultV1 and resultV2 as plain strings after an idle step. Missing or
 * unparsable input must hide all four result views.
 */
package net.prilevex.eagleeye.mybikesetup

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import net.prilevex.eagleeye.mybikesetup.fragments.SpringCalculatorFragment
import net.prilevex.eagleeye.mybikesetup.model.SpringCalculatorViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class SpringCalculatorTest : AppTestBase() {

    @Test
    fun calculatorShowsBothRatesAndHidesThemOnMissingInput() {
        val activity = launch()
        clickDrawer(activity, activity.getString(R.string.calc_title))
        idleUntil("calculator") { page(activity) is SpringCalculatorFragment && activity.findViewById<View>(R.id.calcButton) != null }
        activity.findViewById<EditText>(R.id.weightField).setText("80")
        activity.findViewById<EditText>(R.id.travelField).setText("6")
        activity.findViewById<EditText>(R.id.shockField).setText("2.5")
        activity.findViewById<Spinner>(R.id.wheelTravelMetrigSpinner).setSelection(1)
        activity.findViewById<Spinner>(R.id.wheelStrokeMetrigSpinner).setSelection(1)
        activity.findViewById<View>(R.id.calcButton).performClick()
        // With 80, 6 and 2.5 the page gives 346 and 376, the same rates as the model call below
        // with kg weight and inch travel and stroke.
        idleUntil("results") { activity.findViewById<TextView>(R.id.resultView2).text == "376 lbs" }
        assertEquals("346 lbs", activity.findViewById<TextView>(R.id.resultView1).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resultView1).visibility)

        // an empty field, then one that is no number, counts as missing input
        for (shock in listOf("", ".")) {
            activity.findViewById<EditText>(R.id.shockField).setText(shock)
            activity.findViewById<View>(R.id.calcButton).performClick()
            idleUntil { true }
            listOf(R.id.resultView1, R.id.resultView2, R.id.resultTitle, R.id.resultTitle2).forEach {
                assertEquals(View.INVISIBLE, activity.findViewById<View>(it).visibility)
            }
        }
    }

    @Test
    fun unitsAndSagChangeTheRates() {
        val model = SpringCalculatorViewModel()
        fun rates(weight: Float, kg: Boolean, travel: Float, travelMm: Boolean, stroke: Float, strokeMm: Boolean, firm: Boolean): Pair<String?, String?> {
            model.calc(weight, kg, travel, travelMm, stroke, strokeMm, firm)
            idleUntil { true }
            return model.resultV1.value to model.resultV2.value
        }
        val inch = rates(80f, true, 6f, false, 2.5f, false, false)
        assertEquals("346" to "376", inch)
        // 152.4 mm and 63.5 mm are 6 and 2.5 times 25.4, so the travel-to-stroke ratio and both
        // rates stay the same.
        assertEquals("same ratio in mm", inch, rates(80f, true, 152.4f, true, 63.5f, true, false))
        // 176 lbs is about 80 kg (80 × 2.2046 ≈ 176.4), so the first rate stays 346.
        assertEquals("176 lbs rider", rates(176f, false, 6f, false, 2.5f, false, false).first, "346")
        // Setting only the last flag raises both rates by 23, from 346 to 369 and from 376 to 399.
        assertEquals("369" to "399", rates(80f, true, 6f, false, 2.5f, false, true))
    }
}
