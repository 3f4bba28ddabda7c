/*
 * The one call through which every tracker records a named event.
 */
package com.welredor.android

/**
 * Tracks events by name.
 */
interface EventTracker {
    public fun track(eventName: String, eventProperties: EventProperties? = null)
}
