/*
 * Reads the captured local settings, whose values are strings, and parses each one with the
 * default JSON configuration into a map from setting key to element.
 */
package fleet.ship.desktop

import fleet.ship.capturedLocalSettings
import fleet.util.serialization.defaultJson
import kotlinx.serialization.json.JsonElement

/**
 * Returns null when nothing was captured; otherwise maps each key to its parsed JSON element.
 */
internal suspend fun parsedLocalSettings(): Map<String, JsonElement>? {
  // values that are not valid JSON are skipped
  return capturedLocalSettings()?.map?.mapNotNull {
    runCatching { defaultJson.parseToJsonElement(it.value) }.getOrNull()?.let { element -> it.key to element }
  }?.toMap()
}
