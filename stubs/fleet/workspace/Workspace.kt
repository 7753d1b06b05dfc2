// Stands in for the absent platform package fleet.workspace: the local workspace server. It binds a
// server socket on the given interface (port 0: the OS picks one), makes a random secret, publishes the
// workspace entities in a shared change of the workspace kernel, and runs the body with that kernel in
// the context; a child job accepts connections and closes them. Running workspaces are kept in an
// in-process registry by address ("host:port") and registered as in-process RPC endpoints, through
// which a client reaches the workspace kernel.
package fleet.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.api.topology.WORKSPACE_ROUTE
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.DirectAccessAddress
import fleet.common.WorkspaceEntity
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.Filesystem
import fleet.dock.api.ShipBundle
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.change
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.REMOTE_KERNEL_SERVICE_ID
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.shared
import fleet.kernel.withTransactorView
import fleet.reporting.fus.api.FusApi
import fleet.rpc.core.LocalEndpoint
import fleet.rpc.core.LocalEndpoints
import fleet.rpc.relay.LobbyAddress
import fleet.ship.FsdInstance
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class HostAndPort(val host: String, val port: Int) {
  override fun toString(): String = "$host:$port"
}

class LocalWorkspace(val realAddress: HostAndPort, val secret: String, val transactor: Transactor)

/** What the workspace endpoint serves as the remote kernel: the workspace's own kernel. */
class WorkspaceRemoteKernel(val transactor: Transactor) : RemoteKernel

/** An in-process request channel between the dock and the workspace server that serves it. */
class LocalConnection {
  val requests: Channel<suspend () -> Unit> = Channel(Channel.UNLIMITED)
}

class WorkspaceStorageSnapshotReadyEntity(eid: EID) : Entity(eid) {
  companion object : EntityType.Of<WorkspaceStorageSnapshotReadyEntity>(
    "WorkspaceStorageSnapshotReady", ::WorkspaceStorageSnapshotReadyEntity)
}

private class WorkspaceServerMode(val mode: PluginConfigResolutionMode) : AbstractCoroutineContextElement(WorkspaceServerMode) {
  companion object Key : CoroutineContext.Key<WorkspaceServerMode>
}

/** The plugin configs of the enclosing workspace server's mode; empty outside one. */
suspend fun workspaceResolvedPluginConfigs(): Flow<ResolvedPluginsConfig> =
  when (val mode = currentCoroutineContext()[WorkspaceServerMode]?.mode) {
    is PluginConfigResolutionMode.Resolved -> flowOf(mode.config)
    is PluginConfigResolutionMode.ConfigsFlow -> mode.configs
    null -> emptyFlow()
  }

suspend fun <T> withServerRequestDispatcher(body: suspend CoroutineScope.(LocalConnection) -> T): T {
  val connection = LocalConnection()
  try {
    return coroutineScope { body(connection) }
  }
  finally {
    connection.requests.close()
  }
}

suspend fun <T> withWorkspaceServer(
  mode: PluginConfigResolutionMode,
  logSession: Boolean,
  interfaceToListenOn: String,
  port: Int,
  fsdInstanceDeferred: Deferred<FsdInstance>,
  mainFusApi: FusApi,
  host: HostId,
  workspaceId: WorkspaceId,
  workspaceName: String?,
  shipBundle: ShipBundle,
  lobbyAddress: LobbyAddress,
  localConnection: LocalConnection,
  body: suspend CoroutineScope.(LocalWorkspace) -> T,
): T {
  val server = withContext(Dispatchers.IO) { ServerSocket(port, 50, InetAddress.getByName(interfaceToListenOn)) }
  try {
    val address = HostAndPort(interfaceToListenOn, server.localPort)
    val secret = UID.random().id
    if (logSession) System.err.println("workspace server $workspaceId listening on $address (lobby ${lobbyAddress.url})")
    // The workspace kernel shares the context kernel's store when there is one, so its entities
    // are visible to a frontend kernel view of that store.
    val serve: suspend CoroutineScope.(Transactor) -> T = { transactor ->
      val workspace = LocalWorkspace(address, secret, transactor)
      change {
        shared {
          val entity = WorkspaceEntity.new {
            workspaceName?.let { name -> it[WorkspaceEntity.nameAttr] = name }
            it[WorkspaceEntity.workspaceIdAttr] = workspaceId
            it[WorkspaceEntity.workspaceHostIdAttr] = host
          }
          WorkspacePublishingDataEntity.new {
            it[WorkspacePublishingDataEntity.workspaceAttr] = entity
            it[WorkspacePublishingDataEntity.directAccessAttr] = DirectAccessAddress(address.host, address.port, secret)
            it[WorkspacePublishingDataEntity.authorizersAttr] = emptyList()
          }
          WorkspaceStorageSnapshotReadyEntity.new()
        }
      }
      Filesystem.registerLocal(host)
      LocalEndpoints.register(LocalEndpoint(address.toString(), secret,
                                            mapOf("$WORKSPACE_ROUTE/$REMOTE_KERNEL_SERVICE_ID" to WorkspaceRemoteKernel(transactor))))
      try {
        coroutineScope {
          launch(Dispatchers.IO) {
            while (true) {
              val socket = runCatching { server.accept() }.getOrNull() ?: break
              socket.close()
            }
          }
          val requests = launch { for (request in localConnection.requests) request() }
          try {
            withContext(WorkspaceServerMode(mode)) { body(workspace) }
          }
          finally {
            server.close()
            requests.cancel()
          }
        }
      }
      finally {
        LocalEndpoints.unregister(address.toString())
      }
    }
    return if (currentCoroutineContext()[Transactor] != null) withTransactorView(2, 2) { serve(transactor) }
    else withTransactorBootstrap(TransactorMiddleware.Identity, 2) { serve(it) }
  }
  finally {
    server.close()
  }
}
