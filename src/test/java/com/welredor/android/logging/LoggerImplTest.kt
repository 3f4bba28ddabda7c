/*
 * Robolectric tests of the shared LoggerImpl. They check which levels reach the logs flow or
 * logcat, how a listener is replaced or removed, and how long or failing messages are written.
 * LoggerImpl is one object for all tests, so the After hook restores level ERROR and no listener.
 */
package com.welredor.android.logging

import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerImplTest {

    @After
    fun resetLogger() {
        LoggerImpl.setLogLevel(Log.ERROR)
        LoggerImpl.clearLogListener()
    }

    /** The replayed "pub-" entries at or above [minLevel], up to "pub-e". */
    private fun seen(minLevel: Int) = runBlocking {
        // transformWhile emits pub-e before stopping, and the filter drops other replayed entries.
        withTimeout(5_000) { LoggerImpl.logs(minLevel).transformWhile { emit(it); it.second != "pub-e" }.toList() }
            .filter { it.second.startsWith("pub-") }
    }

    @Test
    fun publicMessagesReachLogsByLevelAndInternalOnesOnlyLogcat() {
        LoggerImpl.setLogLevel(Log.VERBOSE)
        LoggerImpl.v { "pub-v" }
        LoggerImpl.d { "pub-d" }
        LoggerImpl.i { "pub-i" }
        LoggerImpl.w { "pub-w" }
        LoggerImpl.e { "pub-e" }
        // v and d write only under the internal tag, so they are absent from both the WARN and
        // INFO views.
        assertEquals(listOf("Welredor" to "pub-w", "Welredor" to "pub-e"), seen(Log.WARN))
        assertEquals(listOf("pub-i", "pub-w", "pub-e"), seen(Log.INFO).map { it.second })

        // At ERROR the debug call writes nothing, so the internal tag holds only the two earlier
        // lines.
        LoggerImpl.setLogLevel(Log.ERROR)
        LoggerImpl.d { "pub-quiet" }
        assertEquals(listOf("pub-v", "pub-d"), ShadowLog.getLogsForTag(LoggerImpl.TAG_INTERNAL).map { it.msg })
    }

    @Test
    fun listenerGetsEntriesAtOrAboveItsLevelUntilReplacedOrCleared() {
        LoggerImpl.setLogLevel(Log.VERBOSE)
        val first = LinkedBlockingQueue<String>()
        val second = LinkedBlockingQueue<String>()
        LoggerImpl.setLogListener(Log.WARN) { _, message -> if (message.startsWith("lis-")) first.add(message) }
        LoggerImpl.i { "lis-info" }
        LoggerImpl.w { "lis-warn" }
        // lis-info is below the listener's WARN level and is never queued.
        assertEquals("lis-warn", first.poll(5, SECONDS))

        // Replacing the listener stops the first one, so lis-second reaches only the new listener.
        LoggerImpl.setLogListener(Log.ERROR) { _, message -> if (message.startsWith("lis-")) second.add(message) }
        LoggerImpl.e { "lis-second" }
        assertEquals("lis-second", second.poll(5, SECONDS))
        LoggerImpl.setLogListener(Log.ERROR, null)
        LoggerImpl.e { "lis-none" }
        // Neither queue may receive anything during this wait after the listener is removed.
        Thread.sleep(300)
        assertTrue(first.isEmpty() && second.isEmpty())
    }

    @Test
    fun longLinesAreSplitAndStackTracesKept() {
        LoggerImpl.w { "x".repeat(9000) }
        // 9000 characters are written as lines of 4000, 4000 and 1000.
        assertEquals(listOf(4000, 4000, 1000), ShadowLog.getLogsForTag("Welredor").map { it.msg.length })

        LoggerImpl.e(IllegalStateException("boom")) { "trace-failed" }
        val content = runBlocking { withTimeout(5_000) { LoggerImpl.logs(Log.ERROR).first { it.second.startsWith("trace-failed") } } }.second
        // The entry content is the message, a newline, then the exception's stack trace.
        assertTrue(content.startsWith("trace-failed\njava.lang.IllegalStateException: boom\n\tat "))
    }
}
