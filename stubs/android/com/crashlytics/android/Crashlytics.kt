// Stand-in for the Crashlytics crash reporting service, which is not served: reports go to the log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", throwable.message, throwable)
    }
}
