// Stand-in under the package the app imports: hands on to the served ZXing integration
// (com.journeyapps:zxing-android-embedded). The scanner itself is a device and is not rebuilt.
package com.google.zxing.integration.androidx

import android.content.Intent

import androidx.fragment.app.Fragment

import com.google.zxing.integration.android.IntentResult

class IntentIntegrator(private val fragment: Fragment) {

    fun initiateScan() {
        com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(fragment).initiateScan()
    }

    companion object {
        @JvmStatic
        fun parseActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): IntentResult? =
            com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
    }
}
