/*
 * Turns each app call for an interstitial or rewarded ad into a preload or show on a per-format
 * FullscreenAdUnit. Every request first checks the manifest app id and parses the asset
 * configuration. Units are created lazily and all report through one AdUnitEvents object that
 * relays to the current listener.
 */
package com.mibetro.ads

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * Entry point of the SDK. The APP_ID comes from the manifest meta-data and the configuration from
 * the app's assets; without either a request ends in onAdFailed. One [FullscreenAdUnit] a format,
 * bound to the partner ad of the "default" placement.
 */
object MibeTroAds {
    private const val TAG = "MibeTroAds"
    private const val CONFIG_ASSET = "mibetro_config.json"

    @Volatile
    private var listener: MibeTroAdListener? = null
    /**
     * One unit per format for the life of the process, guarded by locking on the map itself;
     * readiness and load state carry over between requests.
     */
    private val units = HashMap<MibeTroAdFormat, FullscreenAdUnit>()

    /**
     * Single sink for every unit: it reads the listener at delivery time, so a later setListener
     * also covers units made earlier.
     */
    private val events = object : AdUnitEvents {
        override fun onUnitLoaded(format: MibeTroAdFormat) { listener?.onAdLoaded(format) }
        override fun onUnitShown(format: MibeTroAdFormat) { listener?.onAdShown(format) }
        override fun onUnitClicked(format: MibeTroAdFormat) { listener?.onAdClicked(format) }
        override fun onUnitCompleted(format: MibeTroAdFormat) { listener?.onAdCompleted(format) }
        override fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean) {
            listener?.onAdClosed(format, completed)
        }
        override fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean) {
            if (reportToApp) listener?.onAdFailed(format, message)
        }
    }

    @JvmStatic fun setListener(listener: MibeTroAdListener?) { this.listener = listener }

    @JvmStatic fun preloadInterstitial(activity: Activity) = request(MibeTroAdFormat.INTERSTITIAL, activity, false)
    @JvmStatic fun showInterstitial(activity: Activity) = request(MibeTroAdFormat.INTERSTITIAL, activity, true)
    @JvmStatic fun isInterstitialReady(): Boolean = synchronized(units) { units[MibeTroAdFormat.INTERSTITIAL]?.isReady == true }

    @JvmStatic fun preloadRewarded(activity: Activity) = request(MibeTroAdFormat.REWARDED, activity, false)
    @JvmStatic fun showRewarded(activity: Activity) = request(MibeTroAdFormat.REWARDED, activity, true)
    @JvmStatic fun isRewardedReady(): Boolean = synchronized(units) { units[MibeTroAdFormat.REWARDED]?.isReady == true }

    private fun request(format: MibeTroAdFormat, activity: Activity, show: Boolean) {
        // Any exception here ends the request: a missing id, a missing or unreadable asset, or no
        // "default" key. Its message, or the exception class name when it has none, goes to
        // onAdFailed.
        val placement = try {
            requireNotNull(MibeTroManifest.readMibeTroAppId(activity)) { "${MibeTroManifest.APP_ID_KEY} is missing" }
            MibeTroConfigParser.parse(readConfig(activity)).placements.getValue("default")
        } catch (e: Exception) {
            Log.e(TAG, "${format.label}: not configured: ${e.message}")
            listener?.onAdFailed(format, e.message ?: e.javaClass.simpleName)
            return
        }
        val unit = synchronized(units) {
            // getOrPut under the lock gives concurrent requests the same unit; the factory ignores
            // its activity and placement arguments.
            units.getOrPut(format) {
                FullscreenAdUnit(format, events) { _, _, callbacks -> PartnerNetworkAd(callbacks) }
            }
        }
        if (show) unit.show(activity, placement) else unit.preload(activity, placement)
    }

    private fun readConfig(context: Context): String =
        context.assets.open(CONFIG_ASSET).bufferedReader().use { it.readText() }
}
