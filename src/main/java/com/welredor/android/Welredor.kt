/*
 * Keeps the SDK's state: aliases, page properties, an event count and triggers. Every tracked
 * event, whether a tracker's start event or a later one, ends in the private track. That method
 * counts the event, runs the actions registered for its name and logs it at info level with the
 * current identity. Trackers differ only in the carried properties they merge under each event's
 * own.
 */
package com.welredor.android

import android.content.Context
import android.net.Uri
import android.util.Log
import com.welredor.android.logging.LogListener
import com.welredor.android.logging.LoggerImpl
import com.welredor.android.metrics.SdkMetrics
import java.io.Closeable
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.Files
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK an app creates with its [Context]. Each tracked event is counted, handed to the triggers
 * of its name and logged; the user's aliases are kept in a file under `filesDir`.
 */
class Welredor(context: Context) : WelredorApi {
    /**
     * Every instance built on the same context shares this file, which is how aliases outlive an
     * instance.
     */
    private val aliasFile = File(context.filesDir, "welredor_aliases")

    /**
     * Read once at construction; a missing file means no aliases, and a file that cannot be read
     * as a list makes construction throw.
     */
    @Suppress("UNCHECKED_CAST")
    private var aliases: List<Alias> = if (!aliasFile.exists()) emptyList()
    else ObjectInputStream(aliasFile.inputStream()).use { it.readObject() as List<Alias> }

    /**
     * eventTracker's trackers read this at each track call, so later setTitle, setUrl or
     * setReferrer calls show up in later events.
     */
    private var page: EventProperties = emptyMap()

    private var eventCount = 0

    /**
     * Copy-on-write, so an action may add or close triggers while track is iterating.
     */
    private val triggers = CopyOnWriteArrayList<Pair<String, (EventProperties) -> Unit>>()

    /** Of the aliases not yet expired, the identity with the lowest priority number. */
    private val identity: String?
        get() = aliases.filter { it.expiry == null || it.expiry.after(Date()) }
            .minByOrNull { it.priority ?: Alias.LOWEST_PRIORITY }?.identity

    override fun setIdentity(identity: String) = setIdentity(identity, Alias.LOWEST_PRIORITY, Alias.NEVER_EXPIRE)

    override fun setIdentity(identity: String, priority: Int?, expiry: Date?) =
        setIdentity(listOf(Alias(identity, priority, expiry)))

    /**
     * Replaces all earlier aliases; the written copy is an ArrayList because the List interface is
     * not Serializable.
     */
    override fun setIdentity(aliases: List<Alias>) {
        this.aliases = aliases
        ObjectOutputStream(aliasFile.outputStream()).use { it.writeObject(ArrayList(aliases)) }
    }

    override fun clearPersistentData(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit) =
        runCatching { clearAliases() }.fold({ onSuccess() }, onFailure)

    override suspend fun clearPersistentData(): Result<Unit> = runCatching { clearAliases() }

    /**
     * Memory is emptied before the delete, so if the delete throws, this instance already has no
     * identity while the file remains.
     */
    private fun clearAliases() {
        aliases = emptyList()
        Files.deleteIfExists(aliasFile.toPath())
    }

    /**
     * Switches the shared logger between VERBOSE and ERROR, which decides whether the info-level
     * Tracked lines are logged.
     */
    override fun setDeveloperMode(enable: Boolean) = LoggerImpl.setLogLevel(if (enable) Log.VERBOSE else Log.ERROR)

    /**
     * Closing removes one equal pair; until then the action runs for every event of that name.
     */
    override fun triggersProvider() = TriggersProvider { eventName, action ->
        val trigger = eventName to action
        triggers.add(trigger)
        Closeable { triggers.remove(trigger) }
    }

    override fun eventTracker(): EventTracker = Tracker { page }

    /**
     * Duration and custom properties go only to the start event; later events on the returned
     * tracker carry just video and page.
     */
    override fun trackVideoView(
        durationMilliseconds: Long,
        videoProperties: MediaTracker.VideoProperties?,
        pageProperties: MediaTracker.PageProperties?,
        customEventProperties: EventProperties?,
    ): MediaTracker = start(
        "VideoView",
        mapOf("video" to videoProperties, "page" to pageProperties),
        mapOf("duration" to durationMilliseconds) + customEventProperties.orEmpty(),
    )

    override fun trackVideoAdView(
        durationMs: Long,
        adProperties: AdTracker.AdProperties?,
        pageProperties: MediaTracker.PageProperties?,
        customEventProperties: EventProperties?,
    ): AdTracker = start(
        "VideoAdView",
        mapOf("ad" to adProperties, "page" to pageProperties),
        mapOf("duration" to durationMs) + customEventProperties.orEmpty(),
    )

    override fun createVideoTracker(duration: Long, eventProperties: EventProperties?, title: String?, url: Uri?, referrer: Uri?) =
        trackVideoView(duration, null, MediaTracker.PageProperties(title, url, referrer), eventProperties)

    override fun trackPage(eventProperties: EventProperties?, title: String?, url: Uri?, referrer: Uri?): PageTracker =
        start("PageView", mapOf("title" to title, "url" to url, "referrer" to referrer), eventProperties)

    override val currentMetrics: SdkMetrics
        get() = SdkMetrics(eventCount)

    override fun setTitle(title: String?) { page = page + ("title" to title) }

    override fun setUrl(url: Uri?) { page = page + ("url" to url) }

    override fun setReferrer(referrer: Uri?) { page = page + ("referrer" to referrer) }

    override fun logs(minLevel: Int) = LoggerImpl.logs(minLevel)

    override fun setLogListener(minLevel: Int, listener: LogListener?) = LoggerImpl.setLogListener(minLevel, listener)

    /**
     * Only the log listener is cleared; aliases, triggers and page properties stay in effect.
     */
    override fun close() = LoggerImpl.clearLogListener()

    private fun start(eventName: String, carried: EventProperties, eventProperties: EventProperties?): Tracker =
        Tracker { carried }.apply { track(eventName, eventProperties) }

    private fun track(eventName: String, eventProperties: EventProperties) {
        eventCount++
        for ((name, action) in triggers) if (name == eventName) action(eventProperties)
        LoggerImpl.i { "Tracked $eventName $eventProperties for identity $identity" }
    }

    /** Tracks events with the properties that [carried] gives, plus each event's own. */
    private inner class Tracker(private val carried: () -> EventProperties) : PageTracker, MediaTracker, AdTracker {
        /**
         * The event's own value wins over a carried one with the same key: carried title=Home plus
         * own title=Cart sends title=Cart.
         */
        override fun track(eventName: String, eventProperties: EventProperties?) =
            this@Welredor.track(eventName, carried() + eventProperties.orEmpty())
    }
}
