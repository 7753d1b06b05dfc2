/*
 * Sets up a desktop frontend around a follower transactor and a loaded ship, then runs the product
 * UI inside nested scopes. The entry points stack transactor bootstrap, ship loading, and for
 * remote clients a client block. withFleetProductFrontend adds Fleet layout initializers and app
 * entities, then calls withFrontend. withFrontend registers FUS entities, the window manager, the
 * default theme and a quit handler before running withFrontendBody. frontendShip exposes a Ship
 * whose commands run as sagas and write kernel entities or open files, while runningState
 * snapshots kernel entities into the string map that forms a ShipState.
 */
package fleet.ship.desktop

import androidx.compose.runtime.ProvidedValue
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import fleet.api.UserId
import fleet.api.WorkspaceId
import fleet.common.currentWorkspace
import fleet.common.directAccessAddress
import fleet.common.document.ScratchDocumentEntity
import fleet.common.document.title
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.Filesystem
import fleet.common.workspaceId
import fleet.compose.theme.text.TextMatching
import fleet.dock.api.DockExit
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.ShipNamedRoot
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.fus.reportingEnabled
import fleet.dock.connectors.latencyReporterKey
import fleet.dock.connectors.latencyStatsKey
import fleet.frontend.ApplicationEntity
import fleet.frontend.FrontendEntity
import fleet.frontend.WindowManagerKernelKey
import fleet.frontend.connection.SupervisedShipState
import fleet.frontend.connection.SupervisedShipStateEntity
import fleet.frontend.document.FrontendDocumentApiHolder
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.WindowLayoutEntity
import fleet.frontend.layout.WindowLayoutInitializer
import fleet.frontend.layout.WindowLayoutInitializerEntity
import fleet.frontend.layout.bringWindowToFront
import fleet.frontend.layout.fileAddress
import fleet.frontend.layout.initFleetWindowLayout
import fleet.frontend.layout.lastFocusedWindowOrNull
import fleet.frontend.layout.recovery.StartupActivityReleaseScheduledEntity
import fleet.frontend.layout.recovery.withFleetLayoutRecovery
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.theme.DefaultThemeEntity
import fleet.frontend.theme.registerDefaultTheme
import fleet.frontend.ui.QuitHandler
import fleet.frontend.ui.layout.window.productFrontendWindowLayoutRender
import fleet.frontend.ui.toMatcher
import fleet.frontend.user.currentUserIsHost
import fleet.frontend.workspace.openOrCreateFilesFromRequest
import fleet.kernel.StartupBarrier
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.FollowerTransactorMiddleware
import fleet.kernel.rebase.InstructionEncoder
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.saga
import fleet.kernel.shouldFailFast
import fleet.kernel.transactor
import fleet.kernel.waitFor
import fleet.reporting.fus.impl.withFus
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.ship.LocalFsd
import fleet.ship.capturedLocalSettings
import fleet.ship.validationRuleProducer
import fleet.themes.DefaultTheme
import fleet.themes.THEME_DEFAULT_DARK
import fleet.themes.THEME_DEFAULT_LIGHT
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.LoggingContextContextElement
import fleet.util.serialization.defaultJson
import frontend.icons.FrontendResourceReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive
import noria.Cell
import noria.NoriaContext
import noria.ui.ResourceReader
import noria.ui.core.TestTree
import noria.ui.core.WindowData
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.putQuitHandler
import noria.windowManagement.extensions.removeQuitHandler
import noria.windowManagement.extensions.windowManager

/**
 * Maps each of the three TextMatching case-sensitivity values onto the NameUtil value of the same
 * meaning. It builds a NameUtil matcher for the pattern and adapts it with toMatcher, so every
 * call builds a fresh matcher.
 */
internal val MinusculeTextMatching : TextMatching = TextMatching { pattern, caseSensitivity ->
  val sensitivity = when(caseSensitivity) {
    TextMatching.CaseSensitivity.None -> NameUtil.MatchingCaseSensitivity.NONE
    TextMatching.CaseSensitivity.FirstLetter -> NameUtil.MatchingCaseSensitivity.FIRST_LETTER
    TextMatching.CaseSensitivity.All -> NameUtil.MatchingCaseSensitivity.ALL
  }
  val matcher = NameUtil.buildMatcher(pattern, sensitivity)
  matcher.toMatcher()
}

/**
 * Keys of the meta map built in frontendShip: TEST_DATA_KEY maps to the window test data registry
 * and the other key to the test tree flow. Readers of Ship.meta look values up by these exact
 * strings.
 */
const val TEST_DATA_KEY: String = "TestData"
const val FRONTEND_TEST_DATA_FLOW_KEY: String = "TestTreeFlow"

/**
 * Holds the logger shared by withFrontend and withDocumentAutosaver.
 */
internal object Frontend {
  val logger: KLogger = KLoggers.logger(Frontend::class)
}

/**
 * Parses local settings in their own tracing span, then opens a coroutine scope and gives
 * loadedShipLambda the body, the bundle, the parsed settings, and both the scope's lambda argument
 * and its receiver.
 */
internal suspend fun withLoadedShip(shipBundle: ShipBundle, body: suspend CoroutineScope.() -> Unit) {
  spannedScope("withLoadedShip") {
    // Settings are parsed before the ship is entered, so loadedShipLambda receives them up front.
    val parsedLocalSettings = spannedScope("parse local settings") { parsedLocalSettings() }

    withCoroutineScope {
      loadedShipLambda(body, shipBundle, parsedLocalSettings, it, this)
    }
  }
}

/**
 * Builds a FollowerTransactorMiddleware from the encoder and bootstraps a transactor with it. It
 * then runs body through withReteLambda, passing the fail-fast flag and the new transactor.
 */
private suspend fun withFrontendTransactor(
  instructionEncoder: InstructionEncoder,
  body: suspend CoroutineScope.(Transactor) -> Unit,
) {
  spannedScope("withFrontendKernel") {
    // The flag is read from the caller's context before bootstrap, so it reflects the caller's
    // setting and not anything the bootstrap adds.
    val shouldFailFast = coroutineContext.shouldFailFast
    val middleware = FollowerTransactorMiddleware(instructionEncoder = instructionEncoder)
    withTransactorBootstrap(middleware, 3) { transactor ->
      withReteLambda(shouldFailFast, body, transactor)
    }
  }
}

/**
 * The transactor is opened first and the ship is loaded inside it, so body runs with both, and the
 * ship scope ends before the transactor scope.
 */
suspend fun withFrontendKernelAndLoadShip(
  shipBundle: ShipBundle,
  instructionEncoder: InstructionEncoder,
  body: suspend CoroutineScope.(Transactor) -> Unit,
) = withFrontendTransactor(instructionEncoder) { kernel ->
  withLoadedShip(shipBundle) {
    body(kernel)
  }
}

/**
 * Derives the encoder from the instruction set for the transactor. It then gives
 * RemoteClientAndKernelBlock the original instruction set as well, invoked with the current scope
 * and the new kernel.
 */
suspend fun withRemoteClientAndKernel(
  shipBundle: ShipBundle,
  transport: FleetTransportFactory,
  userId: UserId,
  clientId: ClientId,
  instructionSet: InstructionSet,
  body: suspend CoroutineScope.() -> Unit,
) = spannedScope("withFleetClient") {
  val instructionEncoder = instructionSet.encoder()
  withFrontendTransactor(instructionEncoder) { kernel ->
    RemoteClientAndKernelBlock(transport, clientId, shipBundle, userId, instructionSet, body).invoke(this, kernel)
  }
}

/**
 * Reads the FUS send config, data provider and reporting flag from the coroutine context; the
 * first two are null when their keys are absent. It builds one validation rule producer and shares
 * it between the two APIs.
 */
suspend fun withFrontendFusApis(body: suspend CoroutineScope.(FrontendFusApis) -> Unit) {
  val config = currentCoroutineContext()[fusSendMachineryContextKey]?.value
  val dataProvider = currentCoroutineContext()[fusDataProviderContextKey]?.value
  val reportingEnabled = currentCoroutineContext().reportingEnabled()
  val validationRuleProducer = validationRuleProducer()
  // The Ai API is nested inside the Main API, so body sees both at once and both scopes close when
  // body returns.
  withFus(
    reportingEnabled,
    config,
    dataProvider,
    FusApiKind.Main,
    validationRuleProducer = validationRuleProducer
  ) { mainFusApi ->
    withFus(
      reportingEnabled,
      config,
      dataProvider,
      FusApiKind.Ai,
      validationRuleProducer = validationRuleProducer
    ) { aiFusApi ->
      body(
        FrontendFusApis(
          mainFusApi,
          aiFusApi
        )
      )
    }
  }
}

/**
 * Fleet-specific wrapper around withFrontend that fixes a dark/light default theme, the "Fleet"
 * product name and one layout initializer for all three window kinds. When enableLayoutRecovery is
 * false it passes null explicitly, so withFrontend's ::coroutineScope default does not apply.
 */
suspend fun withFleetProductFrontend(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  frontendHostId: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: Any,
  localFsd: LocalFsd,
  skeleton: Skeleton,
  fusApis: FrontendFusApis,
  windowIdToReuse: Long? = null,
  compositionLocals: Set<ProvidedValue<*>> = emptySet(),
  persistShip: Boolean = true,
  enableLayoutRecovery: Boolean = true,
  isRemote: Boolean = false,
  performUntilStartupBarrierIsReleasedActivity: (suspend CoroutineScope.() -> Unit) = {},
  windowLayoutRenderFn: (NoriaContext, WindowEntity, WindowLayoutEntity) -> Unit = { noriaContext, window, windowLayout ->
    productFrontendWindowLayoutRender(noriaContext, window, windowLayout)
  },
  body: suspend CoroutineScope.(ship: Ship) -> Unit,
) {
  // Read from the context here, outside withFrontend, and captured by the initAppEntities lambda
  // that withFrontend later runs inside a change.
  val shipScope = ShipScope.fromContext()
  val defaultTheme = DefaultTheme(THEME_DEFAULT_DARK, THEME_DEFAULT_LIGHT)
  var recoveryMode: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)? = null

  if (enableLayoutRecovery) {
    recoveryMode = { block -> withFleetLayoutRecovery(block) }
  }

  // One resource reader is created per call and handed to withFrontend.
  val frontendResourceReader = FrontendResourceReader()

  withFrontend(
    pluginsMode = pluginsMode,
    provideMarketplaceRepository = provideMarketplaceRepository,
    workspaceId = workspaceId,
    shipId = shipId,
    shipParams = shipParams,
    localFsd = localFsd,
    skeleton = skeleton,
    fusApis = fusApis,
    windowIdToReuse = windowIdToReuse,
    compositionLocals = compositionLocals,
    persistShip = persistShip,
    withLayoutRecovery = recoveryMode,
    isRemote = isRemote,
    initAppEntities = {
      WindowLayoutInitializerEntity.new {
        // The main, auxiliary and welcome-screen initializers all delegate to
        // initFleetWindowLayout, so the three window kinds start from the same layout logic.
        it[WindowLayoutInitializerEntity.mainWindowInitializerAttr] = WindowLayoutInitializer {
          initFleetWindowLayout(it)
        }
        it[WindowLayoutInitializerEntity.auxiliaryWindowInitializerAttr] = WindowLayoutInitializer {
          initFleetWindowLayout(it)
        }
        it[WindowLayoutInitializerEntity.welcomeScreenWindowInitializerAttr] = WindowLayoutInitializer {
          initFleetWindowLayout(it)
        }
      }

      initAppEntities(
        shipParams = shipParams,
        shipScope = shipScope,
        shipId = shipId,
        frontendHostId = frontendHostId,
        localServicesHostId = localFsd.localFsdHostId,
        defaultTheme = defaultTheme,
        productName = "Fleet"
      )
    },
    performUntilStartupBarrierIsReleasedActivity = performUntilStartupBarrierIsReleasedActivity,
    defaultTheme = defaultTheme,
    frontendResourceReader = frontendResourceReader,
    windowLayoutRenderFn = windowLayoutRenderFn,
    body = body,
  )
}

/**
 * Runs in a fixed order before any UI starts. It writes the FUS entities in a change, stores the
 * window manager in the kernel meta, and registers the default theme. It then collects settings,
 * analytics, logging context, theme and latency values from the context and runs withFrontendBody
 * under a quit handler.
 */
suspend fun withFrontend(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: Any,
  localFsd: LocalFsd,
  skeleton: Skeleton,
  fusApis: FrontendFusApis,
  windowIdToReuse: Long? = null,
  compositionLocals: Set<ProvidedValue<*>> = emptySet(),
  persistShip: Boolean = true,
  withLayoutRecovery: (suspend (suspend CoroutineScope.() -> Unit) -> Unit)? = ::coroutineScope,
  isRemote: Boolean = false,
  initAppEntities: ChangeScope.() -> Unit,
  performUntilStartupBarrierIsReleasedActivity: (suspend CoroutineScope.() -> Unit) = {},
  defaultTheme: DefaultTheme,
  frontendResourceReader: ResourceReader,
  windowLayoutRenderFn: (NoriaContext, WindowEntity, WindowLayoutEntity) -> Unit,
  body: suspend CoroutineScope.(ship: Ship) -> Unit,
) = spannedScope("withFrontend") {
  val selectedThemeState = SelectedThemeState.fromContext()

  // FusApisChangeBlock is invoked with this change's scope as its argument, so its writes land in
  // a single transaction.
  change {
    FusApisChangeBlock(fusApis, workspaceId)(this)
  }

  val kernel = transactor()
  val windowManager = coroutineContext.windowManager
  // Storing the window manager in the kernel meta under WindowManagerKernelKey lets code holding
  // only the kernel reach it.
  kernel.meta.set(WindowManagerKernelKey, windowManager)

  spannedScope("register default theme") {
    registerDefaultTheme()
  }

  Frontend.logger.debug { "recovering layout" }

  val localSettings = capturedLocalSettings()
  // The setting is kept only if it is a JSON string primitive. For example, "\"x\"" is kept, while
  // a number like 1, an object, a missing key or absent local settings all yield null.
  val preferredRenderingApi = localSettings
    ?.readLocalSetting("preferredRenderingApi")
    ?.let { it as? JsonPrimitive }
    ?.takeIf { it.isString }
  val dockExit = DockExit.fromContext()
  val analytics = FleetWorkspaceAnalytics(
    mainFusApi = fusApis.mainFusApi,
    workspaceId = workspaceId
  )
  // The logging context map is captured once, as an empty map when no logging element is present,
  // and passed down to withFrontendBody.
  val rawMDC = coroutineContext[LoggingContextContextElement]?.contextMap.orEmpty()
  val theme = spannedScope("loadStartupNoriaTheme") { loadStartupTheme(selectedThemeState, defaultTheme) }
  // Both latency values are null when their context keys are absent, and are passed on as
  // nullable.
  val latencyReporter = coroutineContext[latencyReporterKey]?.value
  val latencyStatsFlow = coroutineContext[latencyStatsKey]?.value

  // Wrapping the whole body keeps the quit handler registered only while the frontend runs.
  withQuitHandler(windowManager, kernel, dockExit, shipId) {
    withFrontendBody(
      compositionLocals,
      latencyReporter,
      latencyStatsFlow,
      analytics,
      preferredRenderingApi,
      fusApis,
      skeleton,
      selectedThemeState,
      windowIdToReuse,
      rawMDC,
      kernel,
      theme,
      defaultTheme,
      windowLayoutRenderFn,
      frontendResourceReader,
      localFsd,
      initAppEntities,
      isRemote,
      shipParams,
      pluginsMode,
      provideMarketplaceRepository,
      withLayoutRecovery,
      performUntilStartupBarrierIsReleasedActivity,
      persistShip,
      windowManager,
      body
    )
  }
}

/**
 * Acts only when the context carries a StartupBarrier, in which case it creates a
 * StartupActivityReleaseScheduledEntity in a change. Without one it returns null from the span and
 * opens no transaction.
 */
internal suspend fun scheduleStartupActivityRelease() {
  spannedScope("scheduleStartupActivityRelease") {
    val startupBarrier = coroutineContext[StartupBarrier]
    if (startupBarrier == null) return@spannedScope null
    change {
      StartupActivityReleaseScheduledEntity.new()
    }
  }
}

internal suspend fun <T> withTestTree(
  testDataRegistry: Map<Long, Cell<WindowData>>,
  body: suspend CoroutineScope.(MutableStateFlow<TestTree?>) -> T,
): T = coroutineScope {
  // The flow starts with a TestTree holding an empty map rather than null, so collectors see a
  // tree before testTreeLoop writes one.
  val testTreeStateFlow = MutableStateFlow<TestTree?>(TestTree(value = emptyMap()))
  launch {
    testTreeLoop(testDataRegistry, testTreeStateFlow)
  }.use {
    body(testTreeStateFlow)
  }
}

/**
 * FramesCollectingBlock runs alongside body and is tied to it through use.
 */
internal suspend fun <T> withFramesCollecting(body: suspend CoroutineScope.() -> T): T = coroutineScope {
  launch {
    FramesCollectingBlock().invoke(this)
  }.use {
    body()
  }
}

/**
 * Registers a quit handler under the ship id, runs f, and removes the handler in finally. Removal
 * happens on normal return, on an exception and on cancellation.
 */
private suspend fun withQuitHandler(
  windowManager: WindowManager,
  transactor: Transactor,
  dockExit: DockExit,
  shipId: ShipId,
  f: suspend CoroutineScope.() -> Unit,
) = spannedScope("withQuitHandler") {
  try {
    // One QuitHandler is built per call, while each quit request builds a new WithQuitHandlerBlock
    // around it and the transactor.
    val quitHandler = QuitHandler(dockExit)
    windowManager.putQuitHandler(shipId.id) {
      WithQuitHandlerBlock(transactor, quitHandler)()
    }
    f()
  }
  finally {
    // Sits inside the same try as putQuitHandler, so removal is attempted even if registration
    // itself threw.
    windowManager.removeQuitHandler(shipId.id)
  }
}

/**
 * Auto-saves all documents after f finishes. Since Throwable is caught, this also covers failures
 * and cancellation, and the original throwable is rethrown after saving.
 */
internal suspend fun withDocumentAutosaver(f: suspend CoroutineScope.() -> Unit) = spannedScope("withDocumentAutosaver") {
  suspend fun saveAllDocuments() {
    Frontend.logger.info { "Saving unsaved documents before shutting down" }
    FrontendDocumentApiHolder.single().api.autoSaveAll()
    Frontend.logger.info { "Saved all documents before shutting down" }
  }

  try {
    f()
  }
  catch (t: Throwable) {
    saveAllDocuments()
    throw t
  }
  saveAllDocuments()
}

/**
 * Ship backed by the given flows and loops. perform starts a saga in commandsScope and returns its
 * Deferred.
 */
internal fun frontendShip(
  shipState: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  commandsScope: CoroutineScope,
  testDataRegistry: Map<Long, Cell<WindowData>?>,
  frontendTestDataFlow: Flow<TestTree?>,
): Ship = object : Ship {
  override fun perform(command: String, params: Map<String, Any>): Deferred<Any?> = commandsScope.saga {
    // Four command names are handled locally and every other name goes to performCommand.
    // withSupervisedState and openFiles complete with null.
    when (command) {
      "stopRenderLoop" -> stopRenderLoop(renderLoop)
      "focus" -> bringToFrontLastFocusedWindow(windowManager)
      "withSupervisedState" -> withSupervisedState(params)
      "openFiles" -> openFiles(params)
      else -> performCommand(params, command)
    }
  }

  override val state: StateFlow<ShipState>
    get() = shipState

  // Built once when the ship object is created, so the same registry and flow instances are
  // returned for its whole life.
  override val meta = mapOf(
    TEST_DATA_KEY to testDataRegistry,
    FRONTEND_TEST_DATA_FLOW_KEY to frontendTestDataFlow
  )
}

private suspend fun stopRenderLoop(renderLoop: RenderLoop) {
  renderLoop.stopAndJoin()
}

// Stores the supervised-ship state from the command params; runningState reads it back.
private suspend fun withSupervisedState(params: Map<String, Any>): Any? {
  // Accepts either a SupervisedShipParams object or its JSON string form, as runningState writes
  // it. Any other value, and a missing or non-String supervisorName or hostName, makes a cast
  // throw.
  val shipParams = params["supervisedShipParams"].let {
    it as? SupervisedShipParams ?: defaultJson.decodeFromString(SupervisedShipParams.serializer(), it as String)
  }
  val state = SupervisedShipState(shipParams, params["supervisorName"] as String, params["hostName"] as String)
  change {
    // Reuses the single existing entity or creates one, so repeated commands overwrite the stored
    // state instead of adding entities.
    val entity = SupervisedShipStateEntity.singleOrNull() ?: SupervisedShipStateEntity.new()
    entity[SupervisedShipStateEntity.valueAttr] = state
  }
  return null
}

// Opens the paths under "openFiles", given as a list or as the JSON list runningState writes.
private suspend fun openFiles(params: Map<String, Any>): Any? {
  // A String is decoded as a JSON list of paths and list elements are taken via toString. Anything
  // else, including a missing key, gives an empty list, and the open request is still made with no
  // paths.
  val paths = when (val files = params["openFiles"]) {
    is String -> defaultJson.decodeFromString(ListSerializer(String.serializer()), files)
    is List<*> -> files.map { it.toString() }
    else -> emptyList()
  }
  openOrCreateFilesFromRequest(LocalWorkspaceParams(paths = paths))
  return null
}

// Any other command goes to the ship's command handler that importHandler put into the kernel.
private suspend fun performCommand(params: Map<String, Any>, command: String): Any? {
  // Throws with the command name when no ShipCommandHandlerEntity exists. Otherwise the handler
  // receives only params, not the command name.
  val handler = ShipCommandHandlerEntity.singleOrNull()?.handler ?: error("Unknown ship command: $command")
  return handler.perform(params)
}

internal suspend fun withRunningState(
  persistShip: Boolean,
  body: suspend CoroutineScope.(StateFlow<ShipState>) -> Unit,
) = spannedScope("withRunningState") {
  // Opens a scope and delegates to runningStateBody with the scope value, the body and
  // persistShip.
  withCoroutineScope {
    runningStateBody(it, body, persistShip)
  }
}

/**
 * Snapshots kernel entities into a map of strings, with list values JSON-encoded as strings. Keys
 * are present only when their source exists.
 */
internal fun runningState(persistShip: Boolean): ShipState {
  val state = buildMap {
    val currentWorkspace = currentWorkspace()
    currentWorkspace?.name?.let { name ->
      put("name", name)
    }

    val roots = SharedWorkspaceRootEntity.all()
    // locations and namedRoots come from the same roots list in the same order, each path joined
    // into one string, so index i of both refers to the same root.
    put("locations", defaultJson.encodeToString(ListSerializer(String.serializer()), roots.map { it.dirAddress.path.joinToString() }))
    put("namedRoots", defaultJson.encodeToString(ListSerializer(ShipNamedRoot.serializer()), roots.map { ShipNamedRoot(it.presentableName, it.dirAddress.path.joinToString()) }))

    // Only views whose tab belongs to a tab group are counted, and views without a file address
    // are dropped.
    ViewEntity.all().filter { it.tab()?.tabGroup != null }.mapNotNull { view -> view.fileAddress()?.path?.joinToString() }.let { openFiles ->
      put("openFiles", defaultJson.encodeToString(ListSerializer(String.serializer()), openFiles))
    }

    ScratchDocumentEntity.all().map { it.title }.let { scratchNames ->
      put("scratchNames", defaultJson.encodeToString(ListSerializer(String.serializer()), scratchNames))
    }

    // Workspace keys appear only with a current workspace. The address keys also need a
    // direct-access address, and os needs a successful Filesystem lookup of the workspace host.
    currentWorkspace?.let { workspace ->
      put("workspaceId", workspace.workspaceId.uid.id)
      workspace.directAccessAddress?.let {
        put("workspaceHost", it.ip)
        put("workspacePort", it.port.toString())
        put("workspaceSecret", it.secret)
      }
      val host = Filesystem.lookup(workspace.workspaceHostId)
      host?.let { put("os", it.os.name) }
    }

    SupervisedShipStateEntity.singleOrNull()?.value?.also { vm ->
      put("supervisedShipParams", defaultJson.encodeToString(SupervisedShipParams.serializer(), vm.shipParams))
      put("isHosted", currentUserIsHost().toString())
      put("supervisorName", vm.supervisorName)
      put("hostName", vm.hostName)
    }

    FrontendExistEntity.singleOrNull()?.also { frontendExist ->
      frontendExist.creationTime?.let { put("creationTime", it.toString()) }
      frontendExist.lastLoadedTime?.let { put("lastLoadedTime", it.toString()) }
    }

    // The marker is set only when persistShip is false and no supervised state exists. For
    // example, persistShip=false with a supervised entity present leaves NotPersistentKey out.
    if (!persistShip
        &&
      SupervisedShipStateEntity.singleOrNull() == null
    ) {
      put("NotPersistentKey", "true")
    }
  }
  return ShipState(state)
}

internal suspend fun bringToFrontLastFocusedWindow(
  windowManager: WindowManager,
) {
  // Returns without doing anything when no window was focused last.
  val lastFocusedWindow = lastFocusedWindowOrNull() ?: return

  // Suspends until the window's id is non-null before bringing it forward.
  waitFor { lastFocusedWindow.id != null }

  lastFocusedWindow.bringWindowToFront(windowManager)
}

/**
 * Inside the caller's change, creates one ApplicationEntity with the frontend and local-services
 * host ids, one DefaultThemeEntity and one FrontendEntity. Each call creates new entities and does
 * not look up existing ones.
 */
fun ChangeScope.initAppEntities(
  shipParams: Any,
  shipScope: ShipScope,
  shipId: ShipId,
  frontendHostId: HostId,
  localServicesHostId: HostId,
  defaultTheme: DefaultTheme,
  productName: String,
) {
  ApplicationEntity.new {
    it[ApplicationEntity.hostIdAttr] = frontendHostId
    it[ApplicationEntity.localServicesHostIdAttr] = localServicesHostId
  }

  DefaultThemeEntity.new {
    it[DefaultThemeEntity.defaultThemeAttr] = defaultTheme
  }

  FrontendEntity.new {
    it[FrontendEntity.shipParamsAttr] = shipParams
    it[FrontendEntity.shipIdAttr] = shipId
    it[FrontendEntity.productNameAttr] = productName
  }
}
