/*
 * Computes two rounded spring values from rider weight, travel and shock stroke. calc first
 * converts the inputs to common units, then posts both results as strings to observable values
 * instead of returning them.
 */
package net.prilevex.eagleeye.mybikesetup.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SpringCalculatorViewModel: ViewModel() {
    val resultV1: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    val resultV2: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Returns the weight as given when grams is true; otherwise it divides by 2.2.
     */
    fun toGrams(weight: Float, grams: Boolean): Double {
        if(grams)
            return weight.toDouble()
        else
            return weight.toDouble() / 2.2    //pound to kg
    }

    fun toInch(length: Float, metric: Boolean): Double {
        if(metric)
            return length.toDouble() / 25.4    //mm to inch
        else
            return length.toDouble()
    }

    fun calc(weight: Float, weightGrams: Boolean, travel: Float, travelMetric: Boolean, shockTStroke: Float, shockStrokeMetric: Boolean, firm: Boolean) {

        val w_grams = toGrams(weight, weightGrams)

        // calculate to inch if travel measures is in milimeter
        val travelinch = toInch(travel, travelMetric);
        val shockLengthInch = toInch(shockTStroke, shockStrokeMetric);

        // Both results use weight × factor / stroke × (travel / stroke), and only the factor
        // differs. For example, 80 with 150 mm travel and 50 mm stroke gives a ratio of 3.0, so
        // the soft V1 value is round(80 × 4.5 / 1.969 × 3.0) = 549.
        resultV1.postValue(Math.round((w_grams * (if (firm) {
            4.8
        } else {
            4.5
        }) / (shockLengthInch) * (travelinch / shockLengthInch))).toString())
        resultV2.postValue(Math.round(w_grams * (if (firm) {
            5.2
        } else {
            4.9
        }) / (shockLengthInch) * (travelinch / shockLengthInch)).toString())
    }
}
