package com.mibetro.ads

import android.content.Context
import android.content.pm.PackageManager

/**
 * Reads the MibeTro application id out of the host app's
 * AndroidManifest `<meta-data>`. A missing or unreadable value is
 * reported as `null` rather than crashing.
 */
internal object MibeTroManifest {

    const val APP_ID_KEY = "com.mibetro.ads.APP_ID"

    /**
     * Returns the trimmed `com.mibetro.ads.APP_ID` meta-data value from the
     * host app's manifest, or null if absent, blank, or unreadable.
     */
    fun readMibeTroAppId(context: Context): String? {
        // Any throw, including an unknown package, yields null instead of propagating.
        return runCatching {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            // metaData is null when the manifest declares none. Bundle.getString returns null for
            // a non-string value.
            appInfo.metaData?.getString(APP_ID_KEY)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }
}
