package net.nativo.android.bw

/**
 * One log entry: its tag, level and content.
 */
internal class LogEvent(val tag: String, val level: Int, val content: String)
