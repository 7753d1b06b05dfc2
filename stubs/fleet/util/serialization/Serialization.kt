// Stands in for the absent platform package fleet.util.serialization: the shared Json instance.
package fleet.util.serialization

import kotlinx.serialization.json.Json

val defaultJson: Json = Json { ignoreUnknownKeys = true }
