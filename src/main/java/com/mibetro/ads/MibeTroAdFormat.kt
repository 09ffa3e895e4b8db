/*
 * Names the two ad formats; each label is the text used in log lines.
 */
package com.mibetro.ads

/** The fullscreen ad formats, each with the label used in logs. */
enum class MibeTroAdFormat(val label: String) {
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
}
