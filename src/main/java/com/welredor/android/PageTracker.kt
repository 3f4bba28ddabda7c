package com.welredor.android

/**
 * Tracks the events of one page view.
 */
interface PageTracker : EventTracker
