/*
 * Event tracker for one video ad view, with an optional ad title.
 */
package com.welredor.android

/**
 * Tracks the events of one video ad view.
 */
interface AdTracker : EventTracker {

    data class AdProperties(val title: String?)
}
