package net.nativo.android.bw

/**
 * One log entry: [a] the tag, [b] the level, [c] the content.
 */
internal class a_2(val a: String, val b: Int, val c: String)
