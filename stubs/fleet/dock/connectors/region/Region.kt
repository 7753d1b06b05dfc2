// Stands in for the absent platform package fleet.dock.connectors.region: the dock's region URL mapper,
// which maps a lobby URL to the URL of the user's region.
package fleet.dock.connectors.region

import kotlinx.coroutines.currentCoroutineContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class RegionUrlMapper(val map: (String) -> String = { it }) : AbstractCoroutineContextElement(RegionUrlMapper) {
  companion object Key : CoroutineContext.Key<RegionUrlMapper>
}

suspend fun requireRegionUrlMapper(): RegionUrlMapper =
  currentCoroutineContext()[RegionUrlMapper] ?: error("RegionUrlMapper missing")
