// Stands in for the absent platform package fleet.bundles: plugin coordinates, the resolved plugin
// configuration and the frontend/workspace layer sets.
package fleet.bundles

import kotlinx.serialization.Serializable

class CoordinatesResolution

@Serializable
data class ResolvedPluginsConfig(val plugins: List<String> = emptyList())

data class LayerId(val name: String)

val frontendLayers: Set<LayerId> = setOf(LayerId("frontend"), LayerId("common"))

val workspaceLayers: Set<LayerId> = setOf(LayerId("workspace"), LayerId("common"))
