/*
 * Builds a PluginInstallation for one of two modes. In Separate mode, each method resolves its own
 * side's plugin configs and installs only that side's layers. In ShortCircuit mode, the two
 * methods depend on each other. The frontend call publishes its coroutine context and streams
 * frontend configs into a shared flow. The workspace call waits for that context, then installs
 * both layer sets from the flow under the common transactor. So workspacePluginInstallation stays
 * suspended until frontendPluginInstallation has been entered.
 */
package fleet.ship.desktop

import fleet.bundles.CoordinatesResolution
import fleet.bundles.ResolvedPluginsConfig
import fleet.bundles.frontendLayers
import fleet.bundles.workspaceLayers
import fleet.frontend.FrontendPluginsMode
import fleet.frontend.frontendResolvedPluginConfigs
import fleet.kernel.KernelContextElement
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.plugins.SelectorContext
import fleet.kernel.plugins.pluginsInstallation
import fleet.modules.api.FleetModuleInfo
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.async
import fleet.util.async.onContext
import fleet.util.async.resource
import fleet.util.async.use
import fleet.workspace.workspaceResolvedPluginConfigs
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs code within the plugin installation of the workspace or of the frontend.
 *
 * [Mode.ShortCircuit] carries a common transactor; [Mode.Separate] carries none.
 */
interface PluginInstallation {
  /**
   * In ShortCircuit mode this suspends until frontendPluginInstallation has been called on the
   * same instance.
   */
  suspend fun <T> workspacePluginInstallation(body: suspend CoroutineScope.() -> T): T
  suspend fun <T> frontendPluginInstallation(frontendPluginsMode: FrontendPluginsMode, body: suspend CoroutineScope.() -> T): T

  sealed interface Mode {
    data class ShortCircuit(val commonTransactor: Transactor) : Mode

    data object Separate : Mode
  }
}

/**
 * The loaders, parent layers and async flag are passed unchanged to every pluginsInstallation
 * call, whichever mode is chosen.
 */
fun PluginInstallation(
  mode: PluginInstallation.Mode,
  coordinatesResolution: CoordinatesResolution,
  loader: FleetModuleLayerLoader,
  dockModuleLayerLoader: ((Any, Set<FleetModuleInfo>) -> FleetModuleLayer)?,
  parentLayers: List<FleetModuleLayer>,
  async: Boolean,
): PluginInstallation = when (mode) {
  // Every layer gets identity middleware and the coroutine context of whoever calls the method.
  @Suppress("DEPRECATION") PluginInstallation.Mode.Separate -> object : PluginInstallation {
    override suspend fun <T> frontendPluginInstallation(
      frontendPluginsMode: FrontendPluginsMode,
      body: suspend CoroutineScope.() -> T,
    ): T = frontendResolvedPluginConfigs().pluginsInstallation(
      coordinatesResolution = coordinatesResolution,
      loader = loader,
      dockModuleLayerLoader = dockModuleLayerLoader,
      parentLayers = parentLayers,
      selectorContext = frontendLayers.associateWith { SelectorContext(TransactorMiddleware.Identity, currentCoroutineContext()) },
      layers = frontendLayers,
      async = async,
      body = body,
    )

    override suspend fun <T> workspacePluginInstallation(body: suspend CoroutineScope.() -> T): T {
      return workspaceResolvedPluginConfigs().pluginsInstallation(
        coordinatesResolution = coordinatesResolution,
        loader = loader,
        dockModuleLayerLoader = dockModuleLayerLoader,
        parentLayers = parentLayers,
        selectorContext = workspaceLayers.associateWith { SelectorContext(TransactorMiddleware.Identity, currentCoroutineContext()) },
        layers = workspaceLayers,
        async = async,
        body = body,
      )
    }
  }
  is PluginInstallation.Mode.ShortCircuit -> {
    // The first frontendPluginInstallation call completes this; later calls get false from
    // complete, so the first frontend context is kept.
    val frontendContextDeferred = CompletableDeferred<CoroutineContext>()
    // With replay = 1, a workspace collector that subscribes late still gets the latest config.
    // DROP_OLDEST means emitAll never suspends and only the newest config is kept.
    val resolvedConfigFlow = MutableSharedFlow<ResolvedPluginsConfig>(
      extraBufferCapacity = 1,
      replay = 1,
      onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    object : PluginInstallation {
      override suspend fun <T> frontendPluginInstallation(
        frontendPluginsMode: FrontendPluginsMode,
        body: suspend CoroutineScope.() -> T,
      ): T {
        val feContext = currentCoroutineContext()
        // This must happen before the forwarding starts, so the waiting workspace side can read
        // the frontend Transactor from this context.
        frontendContextDeferred.complete(feContext)
        return coroutineScope {
          // Forwards each frontend config into the shared flow, in a job launched beside body.
          launch {
            resolvedConfigFlow.emitAll(frontendResolvedPluginConfigs())
          }.use {
            body()
          }
        }
      }

      override suspend fun <T> workspacePluginInstallation(body: suspend CoroutineScope.() -> T): T = spannedScope("workspacePluginInstallation") {
        resource {
          // Blocks here until the frontend side has run at least once.
          val feContext = frontendContextDeferred.await()
          val wsContext = currentCoroutineContext()
          val wsKernel = wsContext[Transactor]
          val feKernel = feContext[Transactor]
          // Both contexts must carry a Transactor; if either is missing, the !! throws a
          // NullPointerException.
          val feTransactorMiddleware = feKernel!!.middleware
          val wsKernelMiddleware = wsKernel!!.middleware
          // each layer runs against the kernel of the side it belongs to; shared layers use the workspace context
          val selectorContext = (frontendLayers - workspaceLayers).associateWith { SelectorContext(feTransactorMiddleware, feContext) } +
                                (workspaceLayers - frontendLayers).associateWith { SelectorContext(wsKernelMiddleware, wsContext) } +
                                (workspaceLayers.intersect(frontendLayers)).associateWith {
                                  // The three key sets are disjoint, so the map gives each layer
                                  // exactly one entry. For example, a frontend-only layer gets
                                  // feKernel's middleware, and a layer in both sets gets only this
                                  // entry.
                                  SelectorContext(TransactorMiddleware.Identity, wsContext)
                                }
          // Installation runs with commonTransactor as the kernel element, while each layer's own
          // context comes from selectorContext.
          withContext(KernelContextElement(mode.commonTransactor)) {
            resolvedConfigFlow.pluginsInstallation(
              coordinatesResolution,
              loader,
              dockModuleLayerLoader,
              parentLayers,
              selectorContext,
              workspaceLayers + frontendLayers,
              async,
            ) {
              it(Unit)
            }
          }
        }.onContext(CoroutineName("workspacePluginInstallation")).async().use {
          // body runs while the installation resource, launched asynchronously under the name
          // workspacePluginInstallation, is in use.
          body()
        }
      }
    }
  }
}
