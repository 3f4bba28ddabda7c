/*
 * Writes SDK messages to Logcat and republishes public-tag messages on a shared flow that logs()
 * filters by level. Each of v, d, i, w and e passes its tag and level to log(), which decides
 * whether to write, appends any stack trace, splits long text and emits the event. setLogListener
 * cancels any earlier listener job before launching a new one on a background scope, so at most
 * one runs at a time.
 */
package com.welredor.android.logging

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import net.nativo.android.bw.LogEvent
import net.nativo.android.bw.LogListenerBlock

internal object LoggerImpl : Logger {
    private var logLevel = Log.ERROR

    /**
     * Keeps up to 100 replayed events plus 100 buffered ones; when full, the oldest is dropped, so
     * tryEmit never suspends.
     */
    private val logEvents = MutableSharedFlow<LogEvent>(100, 100, BufferOverflow.DROP_OLDEST)

    @Volatile
    private var listenerJob: Job? = null

    /**
     * SupervisorJob keeps one failed listener job from cancelling the scope, so later listeners
     * can still be launched.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun setLogLevel(level: Int) {
        logLevel = level
    }

    @Synchronized
    override fun setLogListener(minLevel: Int, listener: LogListener?) {
        // Passing a null listener only clears the current job.
        listenerJob?.cancel()
        listenerJob = null

        if (listener != null) {
            listenerJob = scope.launch(block = LogListenerBlock(minLevel, listener))
        }
    }

    @Synchronized
    override fun clearLogListener() {
        listenerJob?.cancel()
        listenerJob = null
    }

    override fun logs(minLevel: Int): Flow<Pair<String, String>> {
        return logEvents
            .filter { it.level >= minLevel }
            .map { it.tag to it.content }
    }

    override fun v(throwable: Throwable?, message: () -> String) {
        log(tag = TAG_INTERNAL, level = Log.VERBOSE, message = message, throwable = throwable)
    }

    override fun d(throwable: Throwable?, message: () -> String) {
        log(tag = TAG_INTERNAL, level = Log.DEBUG, message = message, throwable = throwable)
    }

    override fun i(throwable: Throwable?, message: () -> String) {
        log(tag = TAG, level = Log.INFO, message = message, throwable = throwable)
    }

    override fun w(throwable: Throwable?, message: () -> String) {
        log(tag = TAG, level = Log.WARN, message = message, throwable = throwable)
    }

    override fun e(throwable: Throwable?, message: () -> String) {
        log(tag = TAG, level = Log.ERROR, message = message, throwable = throwable)
    }

    private fun log(tag: String, level: Int, message: () -> String, throwable: Throwable?) {
        // Public-tag messages pass if logLevel allows the level or Logcat enables the tag;
        // internal-tag messages need logLevel alone, so with the default ERROR a d() call is
        // dropped.
        val shouldLog = if (tag == TAG) {
            logLevel <= level || Log.isLoggable(TAG, level)
        } else {
            tag != TAG_INTERNAL || logLevel <= level
        }
        if (shouldLog) {
            val content = if (throwable == null) {
                message()
            } else {
                val text = message()
                val str = StringWriter(256)
                val pw = PrintWriter(str, false)
                throwable.printStackTrace(pw)
                pw.flush()
                "$text\n$str"
            }

            // Longer content is split by line, then into 4000-character chunks: a 9000-character
            // line yields 4000, 4000 and 1000.
            if (content.length < LOG_LIMIT) {
                if (level == Log.ASSERT) Log.wtf(tag, content)
                else Log.println(level, tag, content)
            } else {
                // Logcat truncates long entries, so long output is written in pieces
                content.lineSequence()
                    .flatMap { line -> line.chunkedSequence(LOG_LIMIT) }
                    .forEach {
                        if (level == Log.ASSERT) Log.wtf(tag, it)
                        else Log.println(level, tag, it)
                    }
            }

            // Internal-tag messages go to Logcat only and never reach the flow.
            if (tag == TAG) {
                logEvents.tryEmit(LogEvent(tag, level, content))
            }
        }
    }

    private const val TAG = "Welredor"

    internal const val TAG_INTERNAL = "$TAG-Internal"

    private const val LOG_LIMIT = 4000
}
