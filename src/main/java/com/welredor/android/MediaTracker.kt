/*
 * Event tracker for one video view, with property types for video and page.
 */
package com.welredor.android

import android.net.Uri

/**
 * Tracks the events of one video view.
 */
interface MediaTracker : EventTracker {

    data class VideoProperties(val title: String?)

    data class PageProperties(val title: String?, val url: Uri?, val referrer: Uri?)
}
