/*
 * Tests the remote-workspace ship: direct and lobby connections, the connection-update command,
 * skeleton and user selection, peer-session restarts and the resolved-plugins property. host runs
 * a command line through runStart and also captures stderr. launch runs the ship in process
 * through the example Host. Connection attempts are checked by the messages they leave on stderr.
 */
package fleet.ship.desktop

import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipDescriptor
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.connectors.ConnectToRemoteWorkspace
import fleet.rpc.core.LocalEndpoint
import fleet.rpc.core.LocalEndpoints
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.PEER_SESSION_PROPERTY
import fleet.rpc.relay.productionLobbyAddress
import fleet.ship.desktop.example.Host
import fleet.util.UID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RemoteWorkspaceShipTest {
  private fun host(argv: List<String>, props: Map<String, String> = emptyMap()): Triple<Int, String, String> {
    var run = -1 to ""
    val err = stderrOf(props) { run = runStart(argv, 30_000) }
    return Triple(run.first, run.second, err)
  }

  /** Launches through the example's Host with [scope] as the dock's ship scope; returns stderr and the dock identity. */
  private fun launch(params: ConnectToRemoteWorkspace, scope: ShipScope = ShipScope(), props: Map<String, String> = emptyMap(),
                     body: suspend () -> Unit = {}): Pair<String, DockIdentity> {
    val host = Host(Files.createTempDirectory("remote-ship"), PrintStream(ByteArrayOutputStream()))
    // The given ship scope replaces any in the host's context, so a test can read its restart
    // requests afterwards.
    val context = host.context() + scope
    val err = stderrOf(props) {
      runBlocking {
        withTimeout(30_000) {
          withContext(context) { host.withShip(RemoteWorkspaceShipLauncher(), params, emptyMap(), ShipId("s1")) { body() } }
        }
      }
    }
    // The dock identity comes from the same context, for example to compare the fallback user id.
    return err to context[DockIdentity]!!
  }

  /**
   * thumb1 is the value the relay check later expects as externalId.
   */
  private fun lobby(url: String? = null) = ConnectToRemoteWorkspace.Lobby(url?.let(::LobbyAddress), "thumb1", UID.random().id, emptyMap())

  @Test
  fun `J4 remote ship connects to host and port, and a command moves the next connection with its secret`() {
    // a server at the new address that takes only the new secret
    LocalEndpoints.register(LocalEndpoint("127.0.0.1:5555", "s2", emptyMap()))
    try {
      val (code, out, err) = host(listOf("remote", "127.0.0.1", "4444", "s1",
                                         "--cmd", "updateConnection", "address=127.0.0.1:5555", "secret=s2"))
      assertEquals(0, code, out + err)
      assertContains(out, "-- state")
      assertContains(out, "updateConnection -> null")
      assertContains(err, "http (in-process engine) connect to ws://127.0.0.1:4444/rpc")
      // The connection to 5555 must be logged after the one to 4444, showing that the command
      // moved the next connection.
      assertTrue(err.indexOf("connected in-process to the server at 127.0.0.1:5555") > err.indexOf("127.0.0.1:4444"), err)
    }
    finally {
      // Unregistering in finally keeps the endpoint from leaking into other tests.
      LocalEndpoints.unregister("127.0.0.1:5555")
    }
  }

  @Test
  fun `the connection update needs both address and secret`() = runBlocking {
    val flow = MutableStateFlow(AddressAndSecret("h:1", "s"))
    val handler = UpdateConnectionHandler(flow)
    assertFailsWith<NullPointerException> { handler.perform(mapOf("address" to "h:2")) }
    assertFailsWith<NullPointerException> { handler.perform(mapOf("secret" to "t")) }
    // The flow is unchanged because the failing read throws before the new value is assigned.
    assertEquals(AddressAndSecret("h:1", "s"), flow.value)
  }

  @Test
  fun `lobby goes through the relay to the given lobby, else to the default one`() {
    val given = launch(lobby("wss://127.0.0.1:7777/lobby")).first
    assertContains(given, "relay (in-process client) connect to wss://127.0.0.1:7777/lobby headers={externalId=thumb1")
    // A lobby launch must not also open a direct http connection.
    assertFalse("http (" in given, given)
    assertContains(launch(lobby()).first, "relay (in-process client) connect to ${productionLobbyAddress.url} ")
  }

  @Test
  fun `skeleton and user come from extra, else the default skeleton and the dock's user`() {
    val extra = mapOf("skeleton" to "200.0,50.0,80.0,100.0,1", "userId" to "u1")
    val (given, _) = launch(ConnectToRemoteWorkspace.Direct("127.0.0.1", 4444, "s1", UID.random().id, extra))
    assertContains(given, "remote frontend for user u1, window skeleton Skeleton(window=Position(desktop=1, x=200.0, y=50.0), width=80.0, height=100.0)")
    val (fallback, dock) = launch(ConnectToRemoteWorkspace.Direct("127.0.0.1", 4444, "s1", UID.random().id, emptyMap()))
    // With empty extra, the window has no position and is 1280 by 800, and the user is the dock
    // identity's user.
    assertContains(fallback, "remote frontend for user ${dock.userId}, window skeleton Skeleton(window=null, width=1280.0, height=800.0)")
  }

  @Test
  fun `a restarted peer's session restarts the ship with its descriptor, or with none and an error`() {
    fun restart(session: String): Pair<String, List<Pair<ShipId, ShipDescriptor?>>> {
      val scope = ShipScope()
      // Keeps the ship running until it asks for a restart, polling every 20 ms.
      val err = launch(lobby(), scope, mapOf(PEER_SESSION_PROPERTY to session)) {
        while (scope.restartRequests.isEmpty()) delay(20)
      }.first
      return err to scope.restartRequests.toList()
    }
    val (withDescriptor, requests) = restart("""{"shipBundleDescriptor":{"id":"ship.desktop","version":"2"}}""")
    assertEquals(listOf(ShipId("s1") to ShipDescriptor("ship.desktop", "2")), requests)
    assertFalse("without shipDescriptor" in withDescriptor, withDescriptor)
    val (without, none) = restart("{}")
    // A session without a descriptor still restarts ship s1, with a null descriptor, and logs an
    // error.
    assertEquals(listOf(ShipId("s1") to null), none)
    assertContains(without, "ERROR fleet.ship.desktop.RemoteWorkspaceShipLauncher: session was published without shipDescriptor")
  }

  @Test
  fun `a configured resolved-plugins file is read before start, and a bad one fails before any connection`() {
    val property = "fleet.custom.resolved-plugins-configuration.path"
    val good = Files.writeString(Files.createTempFile("plugins", ".json"), """{"plugins":["a"]}""")
    // A well-formed file lets the ship start and print its state.
    assertContains(host(listOf("remote", "127.0.0.1", "4444", "s1"), mapOf(property to good.toString())).second, "-- state")
    val bad = Files.writeString(Files.createTempFile("plugins", ".json"), "not json")
    val (code, out, err) = host(listOf("remote", "127.0.0.1", "4444", "s1"), mapOf(property to bad.toString()))
    assertEquals(1, code)
    assertContains(out, "failed: Unexpected JSON token")
    // Neither a state block nor any connect message may appear, showing that the bad file failed
    // the run before connecting.
    assertFalse("-- state" in out || "connect to" in err, out + err)
  }
}
