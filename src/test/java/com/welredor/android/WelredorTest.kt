/*
 * Robolectric tests that watch Welredor through logcat, its log flow, metrics and triggers. Each
 * test's instance is in developer mode, so every event's info-level Tracked line reaches logcat
 * under the public tag that lastLog reads. Instances built on the same context share the alias
 * file.
 */
package com.welredor.android

import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.file.DirectoryNotEmptyException
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WelredorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val welredor = Welredor(context).apply { setDeveloperMode(true) }

    /**
     * LoggerImpl outlives the instance, so its level and listener are reset for the next test.
     */
    @After
    fun close() {
        welredor.setDeveloperMode(false)
        welredor.close()
    }

    private fun lastLog() = ShadowLog.getLogsForTag("Welredor").last().msg

    @Test
    fun tracksPageEventsToTheListenerUntilClosed() {
        val logged = LinkedBlockingQueue<String>()
        // Only messages containing Buy are queued, which skips the PageView line that trackPage
        // sends first.
        welredor.setLogListener(Log.DEBUG) { _, message -> if ("Buy" in message) logged.add(message) }
        welredor.setIdentity("user-1")
        val page = welredor.trackPage(title = "Home")
        page.track("Buy", mapOf("item" to 7))
        assertEquals(2, welredor.currentMetrics.eventCount)
        // The carried title, url and referrer come first, then the event's own item; the identity
        // is the single alias set above.
        assertEquals("Tracked Buy {title=Home, url=null, referrer=null, item=7} for identity user-1", logged.poll(5, SECONDS))

        // Closing drops the listener, so the second Buy, though still tracked, must not arrive
        // within the wait.
        welredor.close()
        page.track("Buy")
        Thread.sleep(300)
        assertTrue(logged.isEmpty())
    }

    @Test
    fun identityIsTheUnexpiredAliasWithTheLowestPriorityNumber() {
        // old has priority 0 but expired at the epoch; among second at 2, first at 1 and last with
        // null read as Int.MAX_VALUE, first is lowest.
        welredor.setIdentity(listOf(Alias("old", 0, Date(0)), Alias("second", 2), Alias("first", 1, Date(Long.MAX_VALUE)), Alias("last", null)))
        welredor.trackPage()
        assertTrue(lastLog().endsWith("identity first"))
        // Replaces the list with only an expired alias, which leaves no identity.
        welredor.setIdentity("old", 0, Date(0))
        welredor.trackPage()
        assertTrue(lastLog().endsWith("identity null"))
    }

    @Test
    fun aliasesSurviveANewInstanceUntilEitherClear() {
        welredor.setIdentity("kept")
        Welredor(context).trackPage()
        assertTrue(lastLog().endsWith("identity kept"))
        assertTrue(runBlocking { welredor.clearPersistentData() }.isSuccess)
        Welredor(context).trackPage()
        assertTrue(lastLog().endsWith("identity null"))

        welredor.setIdentity("again")
        var cleared = false
        welredor.clearPersistentData({ cleared = true }, { throw it })
        welredor.trackPage()
        assertTrue(cleared && lastLog().endsWith("identity null"))
    }

    @Test
    fun clearHandsOnWhatWentWrong() {
        // Makes the alias path a non-empty directory after the instance was built, so construction
        // read nothing and only the delete fails.
        File(context.filesDir, "welredor_aliases/inside").mkdirs()
        var failure: Throwable? = null
        welredor.clearPersistentData({}, { failure = it })
        assertTrue(failure is DirectoryNotEmptyException)
    }

    @Test
    fun developerModeDecidesWhetherTrackedEventsReachLogs() {
        ShadowLog.setLoggable("Welredor", Log.WARN)
        welredor.trackPage(title = "loud-page")
        // From here the logger level is ERROR, so quiet-page's info line is never recorded.
        welredor.setDeveloperMode(false)
        welredor.trackPage(title = "quiet-page")
        runBlocking {
            // The logs flow returns loud-page under the public tag, while waiting 300 ms for
            // quiet-page ends with null.
            assertEquals("Welredor", withTimeoutOrNull(5_000) { welredor.logs().first { "loud-page" in it.second } }?.first)
            assertNull(withTimeoutOrNull(300) { welredor.logs().first { "quiet-page" in it.second } })
        }
    }

    @Test
    fun triggerRunsForItsEventNameUntilClosed() {
        val seen = mutableListOf<EventProperties>()
        val trigger = welredor.triggersProvider().trigger("Click") { seen.add(it) }
        @Suppress("DEPRECATION")
        welredor.setTitle("Old")
        // The tracker adds the page title set above; Other has no trigger, and the Click after
        // close is not seen.
        welredor.eventTracker().track("Click", mapOf("n" to 1))
        welredor.eventTracker().track("Other")
        trigger.close()
        welredor.eventTracker().track("Click")
        assertEquals(listOf(mapOf("title" to "Old", "n" to 1)), seen)
    }

    @Suppress("DEPRECATION")
    @Test
    fun eachTrackCallAndItsTrackerCarryTheirProperties() {
        val events = mutableListOf<Pair<String, EventProperties>>()
        for (name in listOf("VideoView", "VideoAdView", "Play")) {
            welredor.triggersProvider().trigger(name) { events.add(name to it) }
        }
        val page = MediaTracker.PageProperties("Home", Uri.parse("https://example.com/"), null)
        val video = MediaTracker.VideoProperties("Clip")
        val ad = AdTracker.AdProperties("Ad")
        // Each call sends its start event with duration, then Play carries only the tracker's own
        // properties.
        welredor.trackVideoView(10, video, page, mapOf("auto" to true)).track("Play")
        // The built page equals page because PageProperties is a data class and referrer is null
        // in both.
        welredor.createVideoTracker(20, title = "Home", url = page.url).track("Play")
        welredor.trackVideoAdView(30, ad, page).track("Play")

        assertEquals(listOf(
            "VideoView" to mapOf("video" to video, "page" to page, "duration" to 10L, "auto" to true),
            "Play" to mapOf("video" to video, "page" to page),
            "VideoView" to mapOf("video" to null, "page" to page, "duration" to 20L),
            "Play" to mapOf("video" to null, "page" to page),
            "VideoAdView" to mapOf("ad" to ad, "page" to page, "duration" to 30L),
            "Play" to mapOf("ad" to ad, "page" to page),
        ), events)
    }
}
