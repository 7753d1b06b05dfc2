// The start: a short host that plays the dock's part for one ship. It builds the context that the
// launchers read, picks the launcher for the kind named on the command line and calls its withShip
// with a body that prints the ship's state and performs the commands given.
package fleet.ship.desktop.example

import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.common.fus.registeredEventLogGroups
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.LocalStorage
import fleet.dock.api.RecentShips
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.frameCollectorKey
import fleet.dock.connectors.supervisorShipId
import fleet.dock.connectors.region.RegionUrlMapper
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.InProcessHttpClientApi
import fleet.preferences.isFleetTestMode
import fleet.rpc.client.proxy.EndpointServiceProxy
import fleet.rpc.core.InvocationHandlerFactory
import fleet.rpc.relay.LobbyAddress
import fleet.ship.FsdInstance
import fleet.ship.LocalFsd
import fleet.ship.LocalRpcEngine
import fleet.ship.TypedShipLauncher
import fleet.ship.desktop.FRONTEND_TEST_DATA_FLOW_KEY
import fleet.ship.desktop.LocalWorkspaceShipLauncher
import fleet.ship.desktop.LocalWorkspaceShipLauncherEntityTypeProvider
import fleet.ship.desktop.PostInstallationWorkspaceShipLauncher
import fleet.ship.desktop.RemoteWorkspaceShipLauncher
import fleet.ship.desktop.ShipDesktopPlugin
import fleet.ship.desktop.SupervisorShipLauncher
import fleet.ship.desktop.air.AirShipLauncher
import fleet.ship.desktop.air.AirSupervisorShipLauncher
import fleet.util.UID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import noria.ui.core.TestTree
import noria.windowManagement.api.WindowManager
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess

/**
 * The usage text is printed alone when the command line cannot be parsed. It is also appended to
 * the errors that launch raises for a missing input or an unknown kind, so every rejection shows
 * the whole syntax.
 */
const val USAGE = """usage: <kind> [input ...] [--arg A] [--transient KEY=VALUE] [--extra KEY=VALUE] [--ship-id ID] [--dir DIR]
             [--cmd NAME [KEY=VALUE | KEY[]=VALUE ...]] ...
  local DIR [FILE ...]                      open a local workspace on DIR with the requested files
  air DIR [FILE ...]                        the same for the Air product
  remote HOST PORT SECRET [WORKSPACE_ID]    connect to a remote workspace directly
  lobby THUMBPRINT [LOBBY_URL]              connect to a remote workspace through the lobby
  supervisor | air-supervisor               the supervisor (welcome) ship
  post-install [TYPE]                       run the post-install hooks of TYPE
  plugin                                    load the ship's plugin: the event groups it registers, the entity types
With -Dfleet.testMode=true a frontend run also prints the test trees and frame numbers it publishes."""

/** What the command line asks of the host. */
class HostRequest(
  val kind: String,
  val inputs: List<String>,
  val args: List<String>?,
  val transient: Map<String, Any>,
  val extra: Map<String, String>,
  val shipId: String?,
  val dir: Path?,
  val commands: List<Pair<String, Map<String, Any>>>,
)

/**
 * The first token is the kind, and the rest are read left to right. An option takes the token
 * after it, a KEY=VALUE token after some --cmd becomes a parameter of the latest command, and any
 * other token is an input. For example, local /w a.kt --cmd open path=x tags[]=y gives kind local,
 * inputs /w and a.kt, and one command open with path x and tags [y]. An empty argv, or an option
 * with no value, throws IllegalArgumentException, which runHost turns into exit code 2.
 */
fun parseHostRequest(argv: List<String>): HostRequest {
  require(argv.isNotEmpty()) { USAGE }
  val inputs = mutableListOf<String>()
  /**
   * args stays null until the first --arg, so launch can tell an absent option from given values
   * and only then supply its own default.
   */
  var args: MutableList<String>? = null
  val transient = mutableMapOf<String, Any>()
  val extra = mutableMapOf<String, String>()
  var shipId: String? = null
  var dir: Path? = null
  val commands = mutableListOf<Pair<String, MutableMap<String, Any>>>()
  /**
   * One iterator serves both the loop and next(), so an option consumes the token that follows it
   * and the loop resumes after that value.
   */
  val rest = argv.drop(1).iterator()
  fun next(option: String): String = if (rest.hasNext()) rest.next() else throw IllegalArgumentException("$option needs a value")
  /**
   * The token is split at the first equals sign: a=b=c gives key a and value b=c, and a token
   * without one gives the whole token as key with an empty value.
   */
  fun keyValue(token: String): Pair<String, String> = token.substringBefore("=") to token.substringAfter("=", "")
  while (rest.hasNext()) {
    // Options are matched as whole tokens. Anything else, including an unknown option such as
    // --foo, falls to the else branch and is kept as an input or a command parameter.
    when (val token = rest.next()) {
      "--arg" -> (args ?: mutableListOf<String>().also { args = it }).add(next(token))
      // true and false are flags (e.g. ephemeral=true)
      "--transient" -> keyValue(next(token)).let { (key, value) -> transient[key] = value.toBooleanStrictOrNull() ?: value }
      "--extra" -> keyValue(next(token)).let { (key, value) -> extra[key] = value }
      "--ship-id" -> shipId = next(token)
      "--dir" -> dir = Path.of(next(token))
      "--cmd" -> commands.add(next(token) to mutableMapOf())
      else -> when {
        // A KEY=VALUE token that comes before any --cmd has no command to join, so it is kept as
        // an input.
        commands.isNotEmpty() && "=" in token -> keyValue(token).let { (key, value) ->
          // KEY[]=VALUE makes a list, and so does a key given twice
          val params = commands.last().second
          // k and k[] both write to the same name k. Tracing k=1 k=2: the first stores the string
          // 1, the second finds a non-list and makes [1, 2], and a third k=3 appends to give [1,
          // 2, 3].
          val name = key.removeSuffix("[]")
          params[name] = when (val old = params[name]) {
            null -> if (key.endsWith("[]")) listOf(value) else value
            is List<*> -> old + value
            else -> listOf(old, value)
          }
        }
        else -> inputs.add(token)
      }
    }
  }
  /**
   * The kind is not checked here, so an unknown kind fails only later, in launch.
   */
  return HostRequest(argv[0], inputs, args, transient, extra, shipId, dir, commands)
}

/** The dock's side of one run: its identity, paths, storage, file-system daemon and exit. */
class Host(val dir: Path, val out: PrintStream) {
  /**
   * This job is the parent of everything run in context(). DockExit is built on it, and exitCode()
   * reads the code the dock leaves when it quits.
   */
  val dockJob = Job()
  val exit = DockExit(dockJob)
  /**
   * The same host id is used for the file-system daemon's instance and, through DockIdentity, by
   * the launchers.
   */
  val hostId = HostId(UID.random())
  /**
   * The RPC engine and its invocation handler factory below share this one proxy.
   */
  private val serviceProxy = EndpointServiceProxy(null, "local fsd")
  /**
   * The daemon instance is handed over already completed and rooted at the host directory, so
   * nothing waits for it to start.
   */
  val localFsd = LocalFsd(
    hostId,
    CompletableDeferred(FsdInstance(hostId, dir)),
    LocalRpcEngine(serviceProxy, object : InvocationHandlerFactory {
      override val serviceProxy = this@Host.serviceProxy
    }, MutableStateFlow(emptySet())),
    UID.random(),
  )
  /**
   * The bundle pairs an anonymous module layer that overrides nothing with the descriptor
   * ship.desktop.
   */
  val shipBundle = ShipBundle(object : FleetModuleLayer {}, ShipDescriptor("ship.desktop"))
  /** In test mode, the frame numbers the frontend hands to the dock's frame collector. */
  val frames: MutableList<Long> = CopyOnWriteArrayList()

  /**
   * Each call builds a fresh context with a new random dock id. The config directory lies under
   * the host directory (for --dir /tmp/h it is /tmp/h/config), and the working directory is the
   * process's user.dir. A restart request only prints restart with the ship id and descriptor, and
   * the frame collector that fills frames is added only in test mode.
   */
  fun context(): CoroutineContext =
    dockJob + exit + DockIdentity(UID.random().id, hostId.uid.id) +
    DockPaths(mapOf(CommonDockPathKeys.configDir to dir.resolve("config").toString(),
                    CommonDockPathKeys.workingDir to System.getProperty("user.dir"))) +
    LocalStorage() + RecentShips() + SelectedThemeState() +
    ShipScope { shipId, descriptor -> out.println("restart ${shipId.id} descriptor=$descriptor") } + WindowManager() +
    InProcessHttpClientApi() + RegionUrlMapper() +
    (if (isFleetTestMode()) DockContextElement(frameCollectorKey, FlowCollector<Long> { frames.add(it) }) else EmptyCoroutineContext)

  /**
   * Forwards to the launcher with the host's own daemon and bundle, a fresh CoordinatesResolution
   * and a module layer loader that overrides nothing.
   */
  suspend fun <P> withShip(launcher: TypedShipLauncher<P>, params: P, transient: Map<String, Any>, shipId: ShipId,
                           body: suspend CoroutineScope.(Ship) -> Unit) =
    launcher.withShip(params, transient, shipId, localFsd, CoordinatesResolution(), object : FleetModuleLayerLoader {},
                      shipBundle, body)
}

/** The state once it has stopped changing for a moment. */
suspend fun Ship.settledState(): ShipState {
  // Waits up to 300 ms at a time for the state to differ from the last one seen. A quiet period
  // returns at once, and after 30 changes the latest state is returned even if it is still moving.
  // Two quick changes followed by silence return the third value after about 300 ms, while a state
  // that changes just under every 300 ms returns after roughly 9 s.
  var last = state.value
  repeat(30) {
    // The return in the elvis expression leaves settledState itself, because repeat is inline.
    last = withTimeoutOrNull(300) { state.first { it != last } } ?: return last
  }
  return last
}

/**
 * Keys are sorted so the state prints in the same order on every run.
 */
fun PrintStream.printState(state: ShipState) {
  println("-- state")
  state.values.toSortedMap().forEach { (key, value) -> println("$key=$value") }
}

/** The host's body: the state, then each command with its result and the state after it. */
fun Host.shipBody(commands: List<Pair<String, Map<String, Any>>>): suspend CoroutineScope.(Ship) -> Unit = { ship ->
  // the test trees the ship publishes in test mode (the flow starts from an empty tree)
  val testTrees = CopyOnWriteArrayList<TestTree>()
  val watcher = (ship.meta[FRONTEND_TEST_DATA_FLOW_KEY] as Flow<*>?)?.let { flow ->
    launch { flow.collect { tree -> if (tree is TestTree && tree.value.isNotEmpty()) testTrees.add(tree) } }
  }
  out.printState(ship.settledState())
  for ((name, params) in commands) {
    // A failing command, whether perform throws or its deferred fails, is printed as failed with
    // its message, and the loop goes on to the next command.
    val result = runCatching { ship.perform(name, params).await() }
    out.println("$name -> " + result.fold({ it.toString() }, { "failed: ${it.message}" }))
    out.printState(ship.settledState())
  }
  watcher?.cancel()
  if (testTrees.isNotEmpty() || frames.isNotEmpty()) {
    // This section is printed only when the test tree watcher or the frame collector caught
    // something, which happens only in test mode.
    out.println("-- test mode")
    // Only the first three trees are printed, but the count below covers all of them.
    testTrees.take(3).forEach { out.println("testTree=$it") }
    out.println("testTreeUpdates=${testTrees.size}")
    // At most five frame numbers are shown: seven frames numbered 1 to 7 print as 1, 2, 3, 4, 5,
    // ... (7 frames).
    out.println("frames=" + frames.take(5).joinToString() + (if (frames.size > 5) ", ..." else "") + " (${frames.size} frames)")
  }
}

/** The host's part of the ship's plugin: loads it into a contribution scope and lists what it registered. */
fun Host.loadPlugin() {
  val plugin = ShipDesktopPlugin()
  // The count taken before loading lets the listing below show only the groups this load added,
  // not groups registered earlier in the process.
  val before = registeredEventLogGroups.size
  // load runs with the plugin as receiver, in an anonymous contribution scope, against the plugin
  // scope found by the plugin's key.
  with(plugin) { object : ContributionScope {}.load(findPluginScope(key)) }
  out.println("-- plugin ${plugin::class.simpleName}")
  registeredEventLogGroups.drop(before).forEach { (kind, group) -> out.println("eventGroup=$group kind=$kind") }
  out.println("entityTypes=" + LocalWorkspaceShipLauncherEntityTypeProvider.getEntityTypes().joinToString())
}

/**
 * Maps the kind to a launcher and its params and runs the ship body through withShip. The plugin
 * kind starts no ship, and an unknown kind throws IllegalStateException, which runHost reports as
 * failed with exit code 1.
 */
suspend fun Host.launch(request: HostRequest) {
  // Without --ship-id every run gets a new random ship id; the supervisor kinds use their own
  // default below.
  val shipId = ShipId(request.shipId ?: UID.random().id)
  val body = shipBody(request.commands)
  // A missing positional input throws IllegalStateException naming it: for example, remote h 5000
  // reports SECRET missing, followed by the usage text.
  fun input(i: Int, name: String): String = request.inputs.getOrNull(i) ?: error("$name missing\n$USAGE")
  // The path is resolved against the process's current directory, so a relative DIR such as ws
  // becomes an absolute path before it reaches the launcher.
  val folder = request.inputs.firstOrNull()?.let { Path.of(it).toAbsolutePath() }
  // The first entry is the absolute folder, and the remaining inputs follow unchanged as the files
  // to open.
  fun workspace(): LocalWorkspaceParams =
    LocalWorkspaceParams(listOf((folder ?: error("DIR missing\n$USAGE")).toString()) + request.inputs.drop(1))
  // as a dock opening a folder, the workspace command line names it unless --arg gives one
  fun transient(): Map<String, Any> =
    mapOf("args" to (request.args ?: listOfNotNull(folder?.toUri()?.toString()))) + request.transient
  // The launchers read the dock's elements from the context that runHost installs around this
  // call.
  when (request.kind) {
    "local" -> withShip(LocalWorkspaceShipLauncher(), workspace(), transient(), shipId, body)
    "air" -> withShip(AirShipLauncher(), workspace(), transient(), shipId, body)
    "remote" -> withShip(RemoteWorkspaceShipLauncher(),
                         ConnectToRemoteWorkspace.Direct(input(0, "HOST"), input(1, "PORT").toInt(), input(2, "SECRET"),
                                                         request.inputs.getOrNull(3) ?: UID.random().id, request.extra),
                         transient(), shipId, body)
    "lobby" -> withShip(RemoteWorkspaceShipLauncher(),
                        ConnectToRemoteWorkspace.Lobby(request.inputs.getOrNull(1)?.let(::LobbyAddress), input(0, "THUMBPRINT"),
                                                       UID.random().id, request.extra),
                        transient(), shipId, body)
    "supervisor", "air-supervisor" -> {
      // Both supervisor kinds share the params and the id; only the launcher differs.
      val launcher = if (request.kind == "air-supervisor") AirSupervisorShipLauncher() else SupervisorShipLauncher()
      // Unless --ship-id is given, the supervisor ship always gets the fixed supervisorShipId
      // rather than a random id.
      withShip(launcher, SupervisorShipParams(), transient(), ShipId(request.shipId ?: supervisorShipId.id), body)
    }
    "post-install" -> {
      // The optional TYPE becomes a PostInstall under the key postInstall; with no TYPE the map is
      // empty.
      val postInstall = request.inputs.firstOrNull()?.let { mapOf("postInstall" to PostInstall(it)) }.orEmpty()
      // This kind passes the --transient values as given, without the args entry the other kinds
      // add, and its launcher takes Unit as params.
      withShip(PostInstallationWorkspaceShipLauncher(), Unit, request.transient + postInstall, shipId, body)
    }
    "plugin" -> loadPlugin()
    else -> error("unknown kind ${request.kind}\n$USAGE")
  }
}

/** Runs the request; the result is the exit code: the dock's when it quit, else 0, or 1 on a failure. */
suspend fun runHost(argv: List<String>, out: PrintStream = System.out): Int {
  // Only IllegalArgumentException, the parser's error, is caught here. Its message is printed (the
  // usage text for an empty command line) and the result is exit code 2.
  val request = try {
    parseHostRequest(argv)
  }
  catch (e: IllegalArgumentException) {
    out.println(e.message)
    return 2
  }
  // Without --dir, each run works in a new temporary directory named with the ship-host prefix.
  val host = Host(request.dir ?: Files.createTempDirectory("ship-host"), out)
  return try {
    // launch runs inside the host's context, so the launchers can find the dock identity, paths,
    // storage and other elements there.
    withContext(host.context()) { host.launch(request) }
    // A dock that asked to quit supplies the exit code; otherwise a normal return gives 0.
    host.exitCode() ?: 0
  }
  catch (e: CancellationException) {
    // Cancellation after the dock has exited is the normal way out and yields the dock's code; any
    // other cancellation is rethrown.
    host.exitCode() ?: throw e
  }
  catch (e: Throwable) {
    // Every other failure, including the IllegalStateException from a missing input or an unknown
    // kind, is printed and gives 1.
    out.println("failed: ${e.message ?: e}")
    1
  }
}

/**
 * getCompleted needs the experimental coroutines opt-in. It is called only after isCompleted is
 * true, so it never meets a pending code.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private fun Host.exitCode(): Int? = if (exit.exitCode.isCompleted) exit.exitCode.getCompleted() else null

fun main(argv: Array<String>) {
  // runBlocking returns the code from runHost, and exitProcess ends the JVM with it even if other
  // non-daemon threads are still running.
  exitProcess(runBlocking { runHost(argv.toList()) })
}
