package com.welredor.android

import java.io.Closeable

/**
 * Runs actions when events are tracked.
 */
fun interface TriggersProvider {

    /**
     * Runs [action] with the properties of each event named [eventName], until the returned
     * Closeable is closed.
     */
    public fun trigger(eventName: String, action: (EventProperties) -> Unit): Closeable
}
