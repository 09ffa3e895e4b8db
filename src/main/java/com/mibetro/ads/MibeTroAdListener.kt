/*
 * Callbacks an app implements to follow its ads; MibeTroAds relays unit events here, and sends
 * configuration errors to onAdFailed.
 */
package com.mibetro.ads

/** What the app hears of its ads. */
interface MibeTroAdListener {
    fun onAdLoaded(format: MibeTroAdFormat)
    fun onAdShown(format: MibeTroAdFormat)
    fun onAdClicked(format: MibeTroAdFormat)
    fun onAdCompleted(format: MibeTroAdFormat)
    fun onAdClosed(format: MibeTroAdFormat, completed: Boolean)
    fun onAdFailed(format: MibeTroAdFormat, message: String)
}
