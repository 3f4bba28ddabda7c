package com.welredor.android.metrics

/**
 * How many events this instance of the library has tracked.
 */
data class SdkMetrics(val eventCount: Int)
