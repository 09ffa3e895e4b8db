/*
 * Builds a MibeTroConfig from the root object: both partner credentials must be non-blank, every
 * placement entry is copied into a map, and the map must contain "default"; JSON errors are
 * rethrown as IllegalArgumentException, while the require checks throw it directly.
 */
package com.mibetro.ads

import org.json.JSONException
import org.json.JSONObject

/**
 * Parses and validates the app configuration JSON.
 *
 * Expected shape:
 * ```json
 * {
 *   "partner_app_id": "...",
 *   "partner_app_key": "...",
 *   "placements": {
 *     "default": { "placement_id": "...", "unit_id": "..." },
 *     "home": { "placement_id": "...", "unit_id": "..." }
 *   }
 * }
 * ```
 *
 * Fails loudly: a malformed or incomplete config is rejected with an
 * [IllegalArgumentException].
 */
internal object MibeTroConfigParser {

    fun parse(json: String): MibeTroConfig {
        try {
            val root = JSONObject(json)

            val partnerAppId = root.getString("partner_app_id")
            require(!partnerAppId.isBlank()) { "partner_app_id is blank" }
            val partnerAppKey = root.getString("partner_app_key")
            require(!partnerAppKey.isBlank()) { "partner_app_key is blank" }

            val placementsJson = root.getJSONObject("placements")
            // LinkedHashMap keeps placements in the order the JSON keys are iterated.
            val placements = LinkedHashMap<String, MibeTroConfig.Placement>()
            val names = placementsJson.keys()
            while (names.hasNext()) {
                val key = names.next()
                // A placement value that is not an object, or that lacks placement_id or unit_id,
                // throws JSONException, which the catch below converts.
                val entry = placementsJson.getJSONObject(key)
                placements[key] = MibeTroConfig.Placement(
                    placementId = entry.getString("placement_id"),
                    unitId = entry.getString("unit_id"),
                )
            }

            // For example, a config whose placements hold only "home" is rejected here.
            require(placements.containsKey("default")) {
                "placements.default is required"
            }

            return MibeTroConfig(
                partnerAppId = partnerAppId,
                partnerAppKey = partnerAppKey,
                placements = placements,
            )
        } catch (e: JSONException) {
            throw IllegalArgumentException("malformed config: ${e.message}", e)
        }
    }
}
