/*
 * Tests the Air variant of the desktop start. Each test instance writes a.txt and b.txt into a
 * fresh temp directory resolved to its real path. One test runs the air command line and reads the
 * printed state and the System.err log. Two tests launch ships inside a Host's context and read
 * frontend product names from the kernel. The last compares the bytes the Air resource reader
 * gives with those of the plain reader.
 */
package fleet.ship.desktop.air

import fleet.dock.api.Ship
import fleet.dock.api.ShipId
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.supervisorShipId
import fleet.frontend.FrontendEntity
import fleet.kernel.change
import fleet.ship.desktop.example.Host
import fleet.ship.desktop.runStart
import fleet.ship.desktop.stderrOf
import fleet.ship.desktop.example.settledState
import fleet.ship.desktop.example.shipBody
import fleet.util.UID
import frontend.icons.FrontendResourceReader
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class AirShipTest {
  /**
   * toRealPath resolves links in the temp path, so the expected strings below are built from the
   * fully resolved location.
   */
  private val dir = Files.createTempDirectory("air-test").toRealPath()
  /**
   * Each file's content is its own name. openFiles joins each path's names with ", ", so
   * /tmp/x/a.txt becomes "tmp, x, a.txt".
   */
  private val files = listOf("a.txt", "b.txt").map { Files.writeString(dir.resolve(it), it) }
  // the state shows an open file as its path's names joined
  private val openFiles = files.joinToString(",", "openFiles=[", "]") { path -> "\"" + path.joinToString() + "\"" }

  /** Runs [launch] in a host's context and gives what the host printed. */
  private fun withHost(launch: suspend Host.() -> Unit): String {
    val out = ByteArrayOutputStream()
    val host = Host(dir, PrintStream(out, true))
    // The whole launch runs under a 60-second timeout inside host.context(). The captured output
    // is returned only after the launch ends.
    runBlocking { withTimeout(60_000) { withContext(host.context()) { host.launch() } } }
    return out.toString()
  }

  /**
   * Collects every frontend's product name, so comparing the result with listOf("Air") checks both
   * the name and that there is exactly one frontend.
   */
  private suspend fun productNames() = change { FrontendEntity.all().map { it[FrontendEntity.productNameAttr] } }

  @Test
  fun `air opens the folder and its files and its window shows the Air icon`() {
    var run = -1 to ""
    // The start receives the folder first and then each file. System.err is captured alongside so
    // the icon log line can be checked.
    val err = stderrOf { run = runStart(listOf("air", dir.toString()) + files.map { it.toString() }) }
    val (code, out) = run
    assertEquals(0, code, out)
    val state = out.lines()
    // locations holds the folder in the same names-joined form that openFiles uses.
    assertContains(state, "locations=[\"${dir.joinToString()}\"]")
    assertContains(state, openFiles)
    // matches needs the whole line to fit, so the port must be a positive number with no leading
    // zero and the secret must be nonempty.
    assertNotNull(state.firstOrNull { Regex("workspacePort=[1-9][0-9]*").matches(it) }, out)
    assertNotNull(state.firstOrNull { Regex("workspaceSecret=.+").matches(it) }, out)
    // the orange air-window-icon.png, read through the reader the Air frontend was given
    assertContains(err, "icon fleet-window-icon.png from AirFrontendResourceReader: 32x32 #E8731A")
  }

  @Test
  fun `air-supervisor runs the supervisor ship with Air app entities`() {
    var names: List<String?> = emptyList()
    val out = withHost {
      withShip(AirSupervisorShipLauncher(), SupervisorShipParams(), mapOf("args" to emptyList<String>()), supervisorShipId) { ship ->
        shipBody(emptyList())(this, ship)
        names = productNames()
      }
    }
    // A single "Air" shows that the supervisor made exactly one frontend entity and that it
    // carries the Air name.
    assertEquals(listOf("Air"), names)
    assertContains(out.lines(), "workspaceId=${supervisorShipId.id}")
    // \R matches any line break, so the check holds whichever line ending the host prints.
    assertContains(out, Regex("workspacePort=[1-9][0-9]*\\R"))
  }

  @Test
  fun `the Air frontend carries product name Air and opens the requested files once per workspace`() {
    // The params list the folder first and then the files, in the same order as the air command
    // line.
    val params = LocalWorkspaceParams(listOf(dir.toString()) + files.map { it.toString() })
    var names: List<String?> = emptyList()
    val out = withHost {
      withShip(AirShipLauncher(), params, emptyMap(), ShipId(UID.random().id)) { ship: Ship ->
        names = productNames()
        ship.settledState()
        // the frontend's start-up opening run again for the same workspace opens nothing more
        openLocalWorkspace(params)
        shipBody(emptyList())(this, ship)
      }
    }
    assertEquals(listOf("Air"), names)
    assertContains(out.lines(), openFiles)
  }

  @Test
  fun `the Air reader remaps the two brand images and passes every other path through`() = runBlocking {
    val air = AirFrontendResourceReader()
    val plain = FrontendResourceReader()
    // Each brand name must read the same bytes that the plain reader gives for the matching Air
    // file name.
    for ((brand, own) in listOf("fleet-window-icon.png" to "air-window-icon.png", "fleet-header-logo.png" to "air-header-logo.png")) {
      assertContentEquals(assertNotNull(plain.read(own)), air.read(brand))
    }
    // The Air file names themselves, and any other resource such as this class file, must read the
    // same through both readers.
    for (path in listOf("air-window-icon.png", "fleet/ship/desktop/air/AirShipLauncher.class")) {
      assertContentEquals(assertNotNull(plain.read(path)), air.read(path))
    }
    // only the exact names are remapped
    assertNull(air.read("icons/fleet-window-icon.png"))
  }
}
