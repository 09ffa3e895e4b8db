// Stand-in for the ad network behind com.mibetro.ads' PartnerAd, which can't be had here. It
// shows nothing: load() succeeds on the main looper, show() reports shown and, after a short play
// time, video completed. It never closes by itself; the user closes it with MibeTroCloser's CLOSE.
package com.mibetro.ads

import android.os.Handler
import android.os.Looper

internal class PartnerNetworkAd(private val callbacks: PartnerCallbacks) : PartnerAd {
    private val main = Handler(Looper.getMainLooper())
    private var ready = false

    override fun load() {
        main.post {
            ready = true
            callbacks.onLoadSucceeded()
        }
    }

    override fun isReady(): Boolean = ready

    override fun show() {
        ready = false
        main.post { callbacks.onShown() }
        main.postDelayed({ callbacks.onVideoCompleted() }, PLAY_TIME_MS)
    }

    private companion object {
        const val PLAY_TIME_MS = 15_000L
    }
}
