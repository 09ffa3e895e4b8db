/*
 * Callbacks a FullscreenAdUnit sends about its ad, each tagged with the format; reportToApp
 * separates failures meant for the app from the others.
 */
package com.mibetro.ads

/** Lifecycle events of one [FullscreenAdUnit]. */
internal interface AdUnitEvents {
    fun onUnitLoaded(format: MibeTroAdFormat)
    fun onUnitShown(format: MibeTroAdFormat)
    fun onUnitClicked(format: MibeTroAdFormat)
    fun onUnitCompleted(format: MibeTroAdFormat)
    fun onUnitClosed(format: MibeTroAdFormat, completed: Boolean)
    fun onUnitFailed(format: MibeTroAdFormat, message: String, reportToApp: Boolean)
}
