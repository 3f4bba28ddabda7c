package com.welredor.android

import android.net.Uri
import android.util.Log
import androidx.annotation.CheckResult
import com.welredor.android.logging.LogListener
import com.welredor.android.metrics.SdkMetrics
import java.io.Closeable
import java.util.Date
import kotlinx.coroutines.flow.Flow

/**
 * Extends Closeable, so an instance can be released with `use {}`. For setIdentity, a call with
 * only an identity resolves to the one-argument overload, since Kotlin prefers the candidate that
 * needs no defaults. The three-argument form applies only when priority or expiry is passed.
 */
interface WelredorApi : WelredorSdk, Closeable {

    /**
     * Sets the identity of the current user.
     *
     * @param identity the identity provided by the user
     */
    public fun setIdentity(identity: String)

    /**
     * Sets the identity of the current user.
     *
     * @param identity the identity provided by the user
     * @param priority the priority of this alias
     * @param expiry when this identity has expired
     */
    public fun setIdentity(
        identity: String,
        priority: Int? = Alias.LOWEST_PRIORITY,
        expiry: Date? = Alias.NEVER_EXPIRE,
    )

    /**
     * Sets the identities of the current user.
     *
     * @param aliases the identities for this user
     */
    public fun setIdentity(aliases: List<Alias>)

    /**
     * Clear all data persisted by the Welredor SDK
     */
    public fun clearPersistentData(onSuccess: () -> Unit, onFailure: (Throwable) -> Unit)

    /**
     * Clear all data persisted by the Welredor SDK
     */
    public suspend fun clearPersistentData(): Result<Unit>

    /**
     * Sets developer mode on or off.
     *
     * @param enable true to put the SDK into developer mode, false for normal operation.
     */
    public fun setDeveloperMode(enable: Boolean)

    @CheckResult
    public fun triggersProvider(): TriggersProvider

    @CheckResult
    public fun eventTracker(): EventTracker


    /**
     * Video and page properties are nullable but must be passed explicitly; only
     * customEventProperties defaults to null. The returned MediaTracker is what later updates for
     * this view go through.
     */
    public fun trackVideoView(
        durationMilliseconds: Long,
        videoProperties: MediaTracker.VideoProperties?,
        pageProperties: MediaTracker.PageProperties?,
        customEventProperties: EventProperties? = null,
    ): MediaTracker

    /**
     * Tracks the View of an Ad.
     *
     * @param durationMs Duration of the video view (at the time of the event).
     * @param adProperties Instance of the type AdProperties
     * @param pageProperties Instance of the type PageProperties
     * @param customEventProperties  An optional Map of additional properties to track as part of the event
     * @return the tracker object, helping you track ad updates
    */
    public fun trackVideoAdView(
        durationMs: Long,
        adProperties: AdTracker.AdProperties?,
        pageProperties: MediaTracker.PageProperties?,
        customEventProperties: EventProperties? = null
    ): AdTracker

    /**
     * Tracks a video view.
     *
     * @param duration Duration of the video view.
     * @param eventProperties An optional Map of additional properties to track as part of the event.
     * @param title The title of the page being viewed.
     * @param url The url of the page being viewed.
     * @param referrer The url of the page which referred to the current page.
     */
    @Deprecated("Deprecated, please use the trackVideoView function instead")
    public fun createVideoTracker(
        duration: Long,
        eventProperties: EventProperties? = null,
        title: String? = null,
        url: Uri? = null,
        referrer: Uri? = null,
    ): MediaTracker

    /**
     * Tracks that the page has been viewed with additional properties and page details.
     *
     * @param eventProperties additional properties to track as part of the event
     * @param title the title of the page being viewed.
     * @param url the url of the page being viewed.
     * @param referrer the url of the page which referred to the current page.
     */
    @CheckResult
    public fun trackPage(
        eventProperties: EventProperties? = null,
        title: String? = null,
        url: Uri? = null,
        referrer: Uri? = null,
    ): PageTracker

    /**
     *  Returns the current [SdkMetrics] for this instance of the library.
     */
    public val currentMetrics: SdkMetrics

    /**
     * Sets the title associated with the current page.
     *
     * @param title the title of the current page
     */
    @Deprecated("Please use the PageTracker api to track page title.")
    public fun setTitle(title: String?)

    /**
     * Sets the url associated with the current page.
     *
     * @param url the url of the current page
     */
    @Deprecated("Please use the PageTracker api to track page url.")
    public fun setUrl(url: Uri?)

    /**
     * Sets the referrer URL associated with the current page.
     *
     * @param referrer the referring url of the current page
     */
    @Deprecated("Please use the PageTracker api to track page referrer.")
    public fun setReferrer(referrer: Uri?)

    /**
     * Starts streaming SDK logs messages.
     *
     * @return A stream of the logs, where the first item is the tag, and the second is the log message
     */
    public fun logs(minLevel: Int = Log.VERBOSE): Flow<Pair<String, String>>

    /**
     * Provides the ability to listen for SDK logs.
     *
     * @param listener interface that is notified for log events
     */
    public fun setLogListener(minLevel: Int = Log.VERBOSE, listener: LogListener?)
}
