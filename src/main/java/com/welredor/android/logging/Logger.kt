/*
 * Logging contract for the SDK. It sets one global level and one listener, and gives a flow of tag
 * and message pairs at or above a level. It also has five leveled calls, each taking an optional
 * throwable and a message lambda.
 */
package com.welredor.android.logging

import kotlinx.coroutines.flow.Flow

/**
 * The SDK's logger: [v] and [d] write under the internal tag, [i], [w] and [e] under the public one.
 */
internal interface Logger {
    fun setLogLevel(level: Int)

    fun setLogListener(minLevel: Int, listener: LogListener?)

    fun clearLogListener()

    fun logs(minLevel: Int): Flow<Pair<String, String>>

    fun v(throwable: Throwable? = null, message: () -> String)

    fun d(throwable: Throwable? = null, message: () -> String)

    fun i(throwable: Throwable? = null, message: () -> String)

    fun w(throwable: Throwable? = null, message: () -> String)

    fun e(throwable: Throwable? = null, message: () -> String)
}
