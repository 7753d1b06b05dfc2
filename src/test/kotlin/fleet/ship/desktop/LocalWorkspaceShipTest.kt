/*
 * Tests the local-workspace ship end to end. Runs go either in process through the example Host's
 * withShip or through runStart with a command line, and results are read from the printed ship
 * state. Each test instance gets its own temporary folder holding a.txt and b.txt, deleted after
 * every test. Several tests repeat with the fleet.shortCircuit property on and off so both
 * installation modes are covered.
 */
package fleet.ship.desktop

import fleet.common.ship.ShipCommandHandler
import fleet.dock.api.LocalStorage
import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.listened
import fleet.frontend.document.FrontendDocumentApiHolder
import fleet.frontend.document.InMemoryDocumentApi
import fleet.kernel.change
import fleet.ship.desktop.example.Host
import fleet.ship.desktop.example.settledState
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import noria.windowManagement.api.WindowManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

class LocalWorkspaceShipTest {
  private val dir: Path = Files.createTempDirectory("local-ws")
  /**
   * Writes the file's own name as its content and returns its path as a string, so files are
   * requested by full path.
   */
  private fun file(name: String): String = dir.resolve(name).also { it.writeText(name) }.toString()
  private val a = file("a.txt")
  private val b = file("b.txt")

  @AfterTest
  fun removeFolder() {
    dir.toFile().deleteRecursively()
  }

  /**
   * Parses runStart output: every block after a "-- state" line becomes one map. A block is read
   * until the first line with no '=' or containing ' -> ', which is a command echo. Only the first
   * '=' splits, so "k=a=b" maps k to "a=b". For example, "-- state\nx=1\nfocus -> kotlin.Unit"
   * gives [{x=1}].
   */
  private class Run(val code: Int, val out: String) {
    // each "-- state" block as key=value pairs
    val states: List<Map<String, String>> = out.split("-- state\n").drop(1).map { block ->
      block.lines().takeWhile { "=" in it && " -> " !in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
    }
  }

  /**
   * Clears the property in finally, even when f throws, so the mode doesn't carry into later
   * tests. A value present before the call is not restored.
   */
  private fun <T> shortCircuit(on: Boolean, f: () -> T): T {
    System.setProperty("fleet.shortCircuit", on.toString())
    try {
      return f()
    }
    finally {
      System.clearProperty("fleet.shortCircuit")
    }
  }

  private fun host(vararg argv: String): Run = runStart(argv.toList()).let { (code, out) -> Run(code, out) }

  /** The example's Host and its withShip, with the transient params given and a command line naming the folder. */
  private fun ship(transient: Map<String, Any> = emptyMap(), context: CoroutineContext = EmptyCoroutineContext,
                   host: Host = Host(dir, PrintStream(ByteArrayOutputStream())), shipId: ShipId = ShipId(UID.random().id),
                   body: suspend CoroutineScope.(Ship) -> Unit) = runBlocking {
    // The one-minute timeout ends the test if the ship never returns.
    withTimeout(60_000) {
      // Dropping the host's Job makes runBlocking's job the parent, so the ship is cancelled along
      // with this call. The test's context is added last, so its elements replace host elements
      // with the same key.
      withContext(host.context().minusKey(Job) + context) {
        host.withShip(LocalWorkspaceShipLauncher(), LocalWorkspaceParams(listOf(dir.toString(), a, b)),
                      mapOf("args" to listOf(dir.toUri().toString())) + transient, shipId, body)
      }
    }
  }

  /**
   * Takes every double-quoted string in openFiles and keeps the text after its last ", ", then
   * sorts the results. For example, "tmp, local-ws1, a.txt" yields a.txt. A null state fails the
   * test.
   */
  private fun opened(state: Map<String, String>?): List<String> =
    Regex("\"([^\"]*)\"").findAll(state?.get("openFiles") ?: fail("no state")).map { it.groupValues[1].substringAfterLast(", ") }.sorted().toList()

  @Test
  fun `J1 a local workspace is served on a bound port and opens the requested files`() {
    for (mode in listOf(true, false)) shortCircuit(mode) {
      val shipId = ShipId(UID.random().id)
      var state: ShipState? = null
      ship(shipId = shipId) { ship ->
        state = ship.settledState()
        // Opening and closing a socket proves that the advertised host and port accept connections
        // while the ship runs.
        Socket(state!!.values["workspaceHost"], state!!.values["workspacePort"]!!.toInt()).close()
      }
      val values = state!!.values
      // The location is the folder path without its leading slash and with each / turned into ",
      // ". For example, /tmp/x becomes ["tmp, x"].
      assertEquals("[\"${dir.toString().removePrefix("/").replace("/", ", ")}\"]", values["locations"], "mode $mode")
      assertEquals(listOf("a.txt", "b.txt"), opened(values))
      assertEquals(shipId.id, values["workspaceId"])
      assertTrue(values["workspaceSecret"]!!.isNotEmpty())
      assertTrue(values["creationTime"]!!.toLong() <= values["lastLoadedTime"]!!.toLong())
      assertNull(values["NotPersistentKey"])
    }
  }

  @Test
  fun `J2 a listened launch starts without opening the requested files again`() {
    val run = host("local", dir.toString(), a, b, "--arg", "-prodListened", "--arg", dir.toUri().toString(),
                   "--transient", "$listened=1")
    assertEquals(0, run.code, run.out)
    // With the listened transient set, openFiles must be empty even though a and b are on the
    // command line.
    assertEquals(emptyList(), opened(run.states.single()))
  }

  @Test
  fun `J3 commands on a running ship`() {
    val c = file("c.txt")
    val run = host("local", dir.toString(), a, b, "--cmd", "focus", "--cmd", "openFiles", "openFiles[]=$c",
                   "--cmd", "withSupervisedState", "supervisedShipParams={\"supervisorShipId\":\"s1\"}", "supervisorName=sup",
                   "hostName=box", "--cmd", "stopRenderLoop", "--cmd", "bogus")
    assertEquals(0, run.code, run.out)
    assertTrue("focus -> kotlin.Unit" in run.out && "stopRenderLoop -> kotlin.Unit" in run.out, run.out)
    assertTrue("bogus -> failed: Unknown ship command: bogus" in run.out, run.out)
    // Destructuring needs at least four state blocks. The third is checked for the added c.txt,
    // the fourth for the supervised values.
    val (_, _, afterOpen, afterSupervised) = run.states
    assertEquals(listOf("a.txt", "b.txt", "c.txt"), opened(afterOpen))
    assertEquals(listOf("sup", "box", "true", "{\"supervisorShipId\":\"s1\"}"),
                 listOf("supervisorName", "hostName", "isHosted", "supervisedShipParams").map { afterSupervised[it] })
  }

  @Test
  fun `help quits the dock with 0 and Noop returns, neither starting a ship`() {
    // -help must complete the dock's exit code and -enableSmartMode must not; neither may run the
    // body.
    for ((arg, quits) in listOf("-help" to true, "-enableSmartMode" to false)) {
      val host = Host(dir, PrintStream(ByteArrayOutputStream()))
      ship(mapOf("args" to listOf(arg)), host = host) { fail("$arg started a ship") }
      assertEquals(quits, host.exit.exitCode.isCompleted, arg)
    }
    val help = host("local", dir.toString(), "--arg", "-help")
    assertEquals(0, help.code)
    assertTrue(help.states.isEmpty(), help.out)
  }

  @Test
  fun `grantAccess and a listened entry with Dev or Prod fail before any ship starts`() {
    val grant = host("local", dir.toString(), "--arg", "-grantAccess")
    assertEquals(1, grant.code)
    assertTrue("failed: -grantAccess doesn't apply here." in grant.out, grant.out)
    // Covers a listened launch with -dev and one with neither dev nor prod. Both must exit 1 and
    // print no state.
    for (dev in listOf(listOf("--arg", "-dev", "--arg", dir.toUri().toString()), emptyList())) {
      val run = host(*(listOf("local", dir.toString(), "--transient", "$listened=1") + dev).toTypedArray())
      assertEquals(1, run.code, run.out)
      assertTrue(run.states.isEmpty(), run.out)
    }
  }

  @Test
  fun `requested files are opened once per workspace`() {
    val c = file("c.txt")
    // Initializing again for the same workspace with c.txt must leave the opened files as a and b.
    ship { ship ->
      initializeOpenLocalWorkspace(LocalWorkspaceParams(listOf(dir.toString(), c)))
      assertEquals(listOf("a.txt", "b.txt"), opened(ship.settledState().values))
    }
  }

  @Test
  fun `a second launch in the same dock storage keeps the creation time and moves the last-loaded time`() {
    for (mode in listOf(true, false)) shortCircuit(mode) {
      val storage = LocalStorage()
      val states = List(2) {
        var state: Map<String, String>? = null
        // The delay gives the second launch a later lastLoadedTime than the first, so the strict
        // comparison can hold.
        ship(context = storage) { ship -> state = ship.settledState().values; delay(5) }
        state!!
      }
      assertEquals(states[0]["creationTime"], states[1]["creationTime"], "mode $mode")
      assertTrue(states[1]["lastLoadedTime"]!!.toLong() > states[0]["lastLoadedTime"]!!.toLong(), "mode $mode")
    }
  }

  @Test
  fun `NotPersistentKey only for an ephemeral ship without a supervised state`() {
    ship(mapOf("ephemeral" to true)) { ship ->
      assertEquals("true", ship.settledState().values["NotPersistentKey"])
      ship.perform("withSupervisedState", mapOf("supervisedShipParams" to "{}", "supervisorName" to "s", "hostName" to "h")).await()
      assertNull(ship.settledState().values["NotPersistentKey"])
    }
  }

  @Test
  fun `documents are saved when the body fails and the failure is rethrown`() {
    val doc = dir.resolve("doc.txt")
    val e = assertFailsWith<IllegalStateException> {
      // Marks a document dirty in the in-memory document API before failing, so the test can check
      // it was written to disk anyway.
      ship { _ ->
        change { (FrontendDocumentApiHolder.single().api as InMemoryDocumentApi).dirtyDocuments[doc] = "unsaved" }
        error("body failed")
      }
    }
    assertEquals("body failed", e.message)
    assertEquals("unsaved", doc.readText())
  }

  @Test
  fun `the quit handler is held under the ship id only while the frontend runs`() {
    val shipId = ShipId(UID.random().id)
    val windowManager = WindowManager()
    // The handler must be present while the body runs and gone once withShip has returned.
    ship(context = windowManager, shipId = shipId) { _ -> assertTrue(windowManager.quitHandlers.containsKey(shipId.id)) }
    assertFalse(windowManager.quitHandlers.containsKey(shipId.id))
  }

  @Test
  fun `other commands go to the registered handler`() {
    // The handler echoes the x parameter, so a command the ship doesn't handle itself must reach
    // it.
    ship { ship ->
      change { importHandler(object : ShipCommandHandler { override suspend fun perform(params: Map<String, *>) = params["x"] }) }
      assertEquals("1", ship.perform("custom", mapOf("x" to "1")).await())
    }
  }
}
