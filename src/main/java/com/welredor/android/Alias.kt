/*
 * Serializable user identity with optional priority and expiry; by default it ranks last, with
 * priority Int.MAX_VALUE, and never expires.
 */
package com.welredor.android

import java.io.Serializable
import java.util.Date

/**
 * One identity of a user. Of several, the one with the lowest [priority] number that has not
 * passed its [expiry] is the current identity.
 */
data class Alias(
    val identity: String,
    val priority: Int? = LOWEST_PRIORITY,
    val expiry: Date? = NEVER_EXPIRE,
) : Serializable {
    companion object {
        const val LOWEST_PRIORITY = Int.MAX_VALUE
        val NEVER_EXPIRE: Date? = null
    }
}
