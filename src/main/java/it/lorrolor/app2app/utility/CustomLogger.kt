/*
 * Passes each debug message and its tag straight to Android's Log.d.
 */
package it.lorrolor.app2app.utility

import android.util.Log

internal object CustomLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
