/*
 * Callback that receives each SDK log entry's tag and message text.
 */
package com.welredor.android.logging

/**
 * Notified of each SDK log entry at or above the level it was set with.
 */
fun interface LogListener {
    fun onLog(tag: String, message: String)
}
