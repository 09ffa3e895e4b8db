/*
 * Wraps one partner fullscreen ad behind load, readiness and show calls.
 */
package com.mibetro.ads

/** One fullscreen ad of the partner network. */
internal interface PartnerAd {
    fun load()
    fun isReady(): Boolean
    fun show()
}
