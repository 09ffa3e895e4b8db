/*
 * Callbacks a PartnerAd fires for load, display, click, completion and close outcomes.
 */
package com.mibetro.ads

/** What a partner ad reports back. */
internal interface PartnerCallbacks {
    fun onLoadSucceeded()
    fun onLoadFailed(message: String)
    fun onShown()
    fun onShowFailed(message: String)
    fun onClicked()
    fun onVideoCompleted()
    fun onClosed(completeView: Boolean?, source: String)
}
