/*
 * Holds the partner app credentials and the named placements parsed from the configuration asset.
 */
package com.mibetro.ads

/** The app configuration, as [MibeTroConfigParser] reads it. */
internal class MibeTroConfig(
    val partnerAppId: String,
    val partnerAppKey: String,
    val placements: Map<String, Placement>,
) {
    class Placement(val placementId: String, val unitId: String)
}
