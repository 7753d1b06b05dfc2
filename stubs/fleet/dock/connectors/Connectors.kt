// Stands in for the absent platform package fleet.dock.connectors: the ship parameter types the dock
// encodes for each ship type, the dock context keys a ship reads, and the readers of the transient
// ship parameters (each reads one string key and casts softly; absent gives null or false).
package fleet.dock.connectors

import fleet.bundles.LayerId
import fleet.dock.api.DockContextKey
import fleet.dock.api.DockPathKey
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.rpc.relay.LobbyAddress
import fleet.tracing.runtime.Span
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.nio.file.Path

object Air {
  val shipType: ShipType = ShipType("air")
  val supervisorShipType: ShipType = ShipType("air-supervisor")
}

object CommonDockPathKeys {
  val fontPaths: DockPathKey<List<String>> = DockPathKey("fontPaths")
  val configDir: DockPathKey<String> = DockPathKey("configDir")
  val workingDir: DockPathKey<String> = DockPathKey("workingDir")
}

@Serializable
sealed class ConnectToRemoteWorkspace {
  abstract val workspaceId: String
  abstract val extra: Map<String, String>
  abstract val adHoc: Boolean

  fun isAdHoc(): Boolean = adHoc

  @Serializable
  data class Direct(
    val host: String,
    val port: Int,
    val secret: String,
    override val workspaceId: String,
    override val extra: Map<String, String> = emptyMap(),
    override val adHoc: Boolean = false,
  ) : ConnectToRemoteWorkspace()

  @Serializable
  data class Lobby(
    val lobbyAddress: LobbyAddress?,
    val sessionThumbprint: String,
    override val workspaceId: String,
    override val extra: Map<String, String> = emptyMap(),
    override val adHoc: Boolean = false,
  ) : ConnectToRemoteWorkspace()

  companion object {
    val type: ShipType = ShipType("remoteWorkspace")
  }
}

/** Each value is the raw JSON text of a setting. */
class LocalSettings(val map: Map<String, String>) {
  fun readLocalSetting(key: String): JsonElement? =
    map[key]?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
}

/** [paths] are the files and directories to open. */
@Serializable
data class LocalWorkspaceParams(val paths: List<String> = emptyList(), val skeleton: Skeleton? = null) {
  companion object {
    val type: ShipType = ShipType("localWorkspace")
  }
}

@Serializable
data class Position(val desktop: String?, val x: Float, val y: Float)

data class PostInstall(val type: String) {
  companion object {
    val type: ShipType = ShipType("postInstall")
  }
}

@Serializable
data class ShipNamedRoot(val name: String, val path: String)

class ShipPluginDescriptorSerializer : KSerializer<ShipDescriptor> by ShipDescriptor.serializer()

@Serializable
data class Skeleton(val window: Position?, val width: Float, val height: Float) {
  companion object {
    fun default(): Skeleton = Skeleton(null, 1280f, 800f)
  }
}

@Serializable
data class SupervisedShipParams(val supervisorShipId: String = "")

@Serializable
data class SupervisorShipParams(val recoverLayout: Boolean = true) {
  companion object {
    val type: ShipType = ShipType("supervisor")
  }
}

data class ShipLayerSelector(val layer: LayerId)

fun LayerId.toShipLayerSelector(): ShipLayerSelector = ShipLayerSelector(this)

/** The requested paths, absolute; relative ones resolve against the dock's working directory. */
fun LocalWorkspaceParams.allPaths(dockPaths: DockPaths): List<String> {
  val base = Path.of(dockPaths.getPath(CommonDockPathKeys.workingDir) ?: System.getProperty("user.dir"))
  return paths.map { base.resolve(it).normalize().toString() }
}

val dockModuleLayerLoaderKey: DockContextKey<(Any, Set<FleetModuleInfo>) -> FleetModuleLayer> = DockContextKey("dockModuleLayerLoader")
val frameCollectorKey: DockContextKey<FlowCollector<Long>> = DockContextKey("frameCollector")
val latencyReporterKey: DockContextKey<(List<Span>) -> Unit> = DockContextKey("latencyReporter")
val latencyStatsKey: DockContextKey<Flow<Pair<String, Double>>> = DockContextKey("latencyStats")
val runtimeInfo: DockContextKey<Map<String, String>> = DockContextKey("runtimeInfo")
val startReason: DockContextKey<String?> = DockContextKey("startReason")

/** The transient-params entry a listened (already running) workspace launch carries. */
const val listened: String = "listened"

val supervisorShipId: ShipId = ShipId("00000000-0000-0000-0000-00000000005a")

fun ShipState.getName(): String? = values["name"]

fun ShipDescriptor.isExpired(): Boolean = expiresAtEpochMillis?.let { System.currentTimeMillis() > it } ?: false

val Map<String, Any?>.args: List<String>
  get() = (this["args"] as? List<*>)?.map { it.toString() }.orEmpty()

val Map<String, Any?>.postInstall: PostInstall?
  get() = this["postInstall"] as? PostInstall

val Map<String, Any?>.startReason: String?
  get() = this["startReason"]?.toString()

val Map<String, Any?>.windowIdToReuse: Long?
  get() = (this["windowIdToReuse"] as? Number)?.toLong()

val Map<String, Any?>.isEphemeral: Boolean
  get() = this["ephemeral"] == true
