package com.welredor.android

/**
 * Additional properties tracked as part of an event.
 */
typealias EventProperties = Map<String, Any?>
