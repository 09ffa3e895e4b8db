package com.mibetro.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.WeakReference

/**
 * The single place partner callbacks are translated into consistent
 * MibeTro lifecycle events for one fullscreen format.
 *
 * Dismissal is reported exactly once per show cycle.
 *
 * Holds at most one loaded ad for this format: [preload]/[show] do not
 * start another load while one is already in flight.
 *
 * Every path that works against the partner adapter — bind, preload and show —
 * is guarded: a throw inside any of them is caught here, logged, and
 * converted into the normal failure-callback path, so a buggy partner
 * adapter does not crash the host app.
 */
internal class FullscreenAdUnit(
    private val format: MibeTroAdFormat,
    private val events: AdUnitEvents,
    private val binder: (Activity, MibeTroConfig.Placement, PartnerCallbacks) -> PartnerAd,
) : PartnerCallbacks {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var ad: PartnerAd? = null
    private var boundActivity: WeakReference<Activity>? = null

    @Volatile
    private var adReady: Boolean = false

    @Volatile
    private var loadInFlight: Boolean = false

    @Volatile
    private var showWhenReady: Boolean = false

    @Volatile
    private var videoCompleted: Boolean = false

    @Volatile
    private var closeReported: Boolean = false

    /**
     * Monotonic-clock deadline (elapsedRealtime) before which [preload]
     * is a no-op. Raised after a failed load or a partner throw.
     * 0 = no backoff active.
     */
    @Volatile
    private var preloadBlockedUntil: Long = 0L

    val isReady: Boolean get() = adReady

    fun preload(activity: Activity, placement: MibeTroConfig.Placement) {
        // Checked before bind, so no partner adapter is created during backoff.
        if (SystemClock.elapsedRealtime() < preloadBlockedUntil) {
            // A recent load already failed — don't re-hit the partner yet.
            Log.d(TAG, "${format.label}: preload skipped, backing off after a failed load")
            return
        }
        // Bind can swap in a fresh ad and refresh adReady from it, so the ready check must come
        // after it.
        val bound = bind(activity, placement) ?: return
        if (adReady) return
        if (!loadInFlight) {
            loadInFlight = true
            Log.d(TAG, "${format.label}: preloading")
            // Preload failures stay silent to the app. They only set the backoff.
            runPartner("load", reportToApp = false) { bound.load() }
        }
    }

    fun show(activity: Activity, placement: MibeTroConfig.Placement) {
        val bound = bind(activity, placement) ?: return
        // Both flags are required. The partner's own isReady covers an ad that is cached here but
        // no longer showable.
        if (adReady && bound.isReady()) {
            Log.d(TAG, "${format.label}: showing cached ad")
            runPartner("show", reportToApp = true) { bound.show() }
            return
        }
        // No ready ad: load now and show automatically the moment ready.
        showWhenReady = true
        // If a preload is already loading, the flag alone makes its success trigger the show.
        if (!loadInFlight) {
            loadInFlight = true
            Log.d(TAG, "${format.label}: loading for immediate show")
            runPartner("load", reportToApp = true) { bound.load() }
        }
    }

    /** Runs a partner call, converting any escaped throwable into a failure event. */
    private inline fun runPartner(action: String, reportToApp: Boolean, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.e(TAG, "${format.label}: partner threw during $action", t)
            adReady = false
            loadInFlight = false
            showWhenReady = false
            // A partner throw backs off preloads just like a failed load does.
            preloadBlockedUntil = SystemClock.elapsedRealtime() + PRELOAD_BACKOFF_MS
            events.onUnitFailed(format, t.message ?: t.javaClass.simpleName, reportToApp)
        }
    }

    private fun bind(
        activity: Activity,
        placement: MibeTroConfig.Placement,
    ): PartnerAd? {
        val current = ad
        // Identity check: a different or garbage-collected activity gets a newly bound ad, and the
        // old one is dropped.
        if (current != null && boundActivity?.get() === activity) {
            return current
        }
        return runCatching { binder(activity, placement, this) }
            .onSuccess {
                ad = it
                boundActivity = WeakReference(activity)
                adReady = it.isReady()
                // The new ad has no load running yet.
                loadInFlight = false
            }
            .onFailure { t ->
                Log.e(TAG, "${format.label}: could not create handler", t)
                // Binder failures are always reported to the app, even when they happen during a
                // preload.
                events.onUnitFailed(format, t.message ?: t.javaClass.simpleName, true)
            }
            .getOrNull()
    }

    // ---- PartnerCallbacks: the single normalization point ----------------

    override fun onLoadSucceeded() {
        adReady = true
        loadInFlight = false
        // A success lifts any active backoff at once.
        preloadBlockedUntil = 0L
        Log.d(TAG, "${format.label}: ready")
        events.onUnitLoaded(format)
        if (showWhenReady) {
            showWhenReady = false
            // The show is deferred to the main looper, so readiness is re-checked when the posted
            // block runs.
            mainHandler.post {
                ad?.takeIf { it.isReady() }?.let { ready ->
                    runPartner("show", reportToApp = true) { ready.show() }
                }
            }
        }
    }

    override fun onLoadFailed(message: String) {
        adReady = false
        loadInFlight = false
        // The app only hears about a load failure when a show was waiting on it.
        val reported = showWhenReady
        showWhenReady = false
        preloadBlockedUntil = SystemClock.elapsedRealtime() + PRELOAD_BACKOFF_MS
        Log.w(TAG, "${format.label}: load failed: $message (reported=$reported)")
        events.onUnitFailed(format, message, reported)
    }

    override fun onShown() {
        // A shown ad is consumed, so the next show must load again.
        adReady = false
        // Reset per-show dismissal state — ad instances are reused across
        // show cycles.
        videoCompleted = false
        closeReported = false
        Log.d(TAG, "${format.label}: shown")
        events.onUnitShown(format)
    }

    override fun onShowFailed(message: String) {
        adReady = false
        Log.w(TAG, "${format.label}: show failed: $message")
        events.onUnitFailed(format, message, true)
    }

    override fun onClicked() {
        Log.d(TAG, "${format.label}: clicked")
        events.onUnitClicked(format)
    }

    override fun onVideoCompleted() {
        videoCompleted = true
        Log.d(TAG, "${format.label}: video completed")
        events.onUnitCompleted(format)
    }

    override fun onClosed(completeView: Boolean?, source: String) {
        // Later close callbacks in the same cycle are ignored. onShown re-arms this check.
        if (closeReported) return
        closeReported = true
        val completed = when (format) {
            // For rewarded ads the partner's explicit flag wins, and the completion callback is
            // the fallback. Interstitials ignore completeView.
            MibeTroAdFormat.REWARDED -> completeView ?: videoCompleted
            MibeTroAdFormat.INTERSTITIAL -> videoCompleted
        }
        Log.d(TAG, "${format.label}: closed via $source " +
            "(completeView=$completeView, videoCompleted=$videoCompleted) -> completed=$completed")
        events.onUnitClosed(format, completed)
    }

    private companion object {
        const val TAG = "MibeTroAds"
        /** Min gap between retries after a failed preload/load. */
        const val PRELOAD_BACKOFF_MS = 30_000L
    }
}
