/*
 * Tests plugin loading, test-mode publishing of test trees and frame numbers, and the remember
 * notifiers. It also tests the frontend kernel with its loaded ship and captured local settings.
 * Some tests go through runStart and inspect its printed output, while others build the kernel
 * directly. A temporary folder per test instance serves as workspace and config directory.
 */
package fleet.ship.desktop

import androidx.compose.runtime.RememberObserver
import fleet.bundles.frontendLayers
import fleet.common.commonInstructionSet
import fleet.common.plugins.LoadedShipEntity
import fleet.common.settings.ParsingResult
import fleet.common.settings.SettingsFileEntity
import fleet.common.settings.SettingsFileLocation
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipId
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.frameCollectorKey
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.transactor
import fleet.ship.desktop.example.Host
import fleet.ship.desktop.example.settledState
import fleet.ship.withCapturedLocalSettings
import fleet.util.UID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import noria.ui.core.TestTree
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PluginAndTestModeTest {
  private val dir: Path = Files.createTempDirectory("plugin-test-mode")

  @AfterTest
  fun removeFolder() {
    dir.toFile().deleteRecursively()
  }

  private fun <T> testMode(on: Boolean, f: () -> T): T {
    val old = System.getProperty("fleet.testMode")
    System.setProperty("fleet.testMode", on.toString())
    try {
      return f()
    }
    finally {
      // Restores the earlier value, or clears the property if there was none, so test mode never
      // leaks into other tests.
      if (old == null) System.clearProperty("fleet.testMode") else System.setProperty("fleet.testMode", old)
    }
  }

  /**
   * Fails the test unless runStart exits with 0, then returns the output for string checks.
   */
  private fun host(vararg argv: String): String {
    val (code, out) = runStart(argv.toList())
    assertEquals(0, code, out)
    return out
  }

  @Test
  fun `J9 loading the plugin registers the freeze reports as a Main group and the provider lists the entity types`() {
    val out = host("plugin")
    assertTrue("eventGroup=freeze.reports v1 kind=Main" in out, out)
    assertTrue("entityTypes=LocalWorkspaceInitialized, FrontendExist" in out, out)
  }

  @Test
  fun `J10 in test mode the ship publishes test trees and frame numbers`() {
    val out = testMode(true) { host("local", dir.toString()) }
    // Empty when the output has no test-mode section, which then fails the assertions below.
    val section = out.substringAfter("-- test mode\n", "")
    assertTrue("testTree=TestTree(value={1=[TestNode(id=1, role=window-layout, text=null)]})" in section, out)
    // Parses the comma-separated frame numbers. For example, frames=3, 4, 5 gives [3, 4, 5], which
    // passes: at least two numbers, each one more than the one before.
    val frames = Regex("frames=(\\d+(, \\d+)*)").find(section)?.groupValues?.get(1)?.split(", ")?.map { it.toLong() }
    assertTrue(frames != null && frames.size >= 2 && frames.zipWithNext().all { (a, b) -> b == a + 1 }, out)
  }

  @Test
  fun `test mode off publishes no test tree and no frames, even with a frame collector in the context`() {
    val frames = CopyOnWriteArrayList<Long>()
    val host = Host(dir, PrintStream(ByteArrayOutputStream()))
    testMode(false) {
      runBlocking {
        withTimeout(60_000) {
          // A frame collector in the dock context would receive frame numbers; with test mode off
          // it must receive none.
          withContext(host.context().minusKey(Job) + DockContextElement(frameCollectorKey, FlowCollector<Long> { frames.add(it) })) {
            host.withShip(LocalWorkspaceShipLauncher(), LocalWorkspaceParams(listOf(dir.toString())),
                          mapOf("args" to listOf(dir.toUri().toString())), ShipId(UID.random().id)) { ship ->
              ship.settledState()
              // Waits past the settled state so that any frames or test data would have had time
              // to appear.
              delay(200)
              assertEquals(TestTree(emptyMap()), (ship.meta[FRONTEND_TEST_DATA_FLOW_KEY] as StateFlow<*>).value)
              assertEquals(emptyMap<Any, Any>(), ship.meta[TEST_DATA_KEY])
            }
          }
        }
      }
    }
    assertEquals(emptyList(), frames)
  }

  /**
   * Counts onRemembered calls, and when fail is set throws after counting, so a failing call still
   * leaves remembered at 1.
   */
  private class Observer(val fail: Boolean) : RememberObserver {
    var remembered = 0
    override fun onRemembered() {
      remembered++
      if (fail) error("observer failed")
    }
  }

  @Test
  fun `J11 the notifiers call onRemembered on the value`() {
    val observers = List(2) { Observer(fail = false) }
    RememberedNotifier1(observers[0])()
    RememberedNotifier2(observers[1])()
    assertEquals(listOf(1, 1), observers.map { it.remembered })
  }

  @Test
  fun `a value that is no observer or fails is logged and not thrown`() {
    for (notifier in listOf(::RememberedNotifier1, ::RememberedNotifier2)) {
      val failing = Observer(fail = true)
      val err = stderrOf {
        // A plain string is no RememberObserver; the expected stderr shows that the failed cast is
        // logged rather than thrown.
        notifier("no observer")()
        notifier(failing)()
      }
      assertTrue("Failed to call onRemembered on no observer: java.lang.ClassCastException" in err, err)
      assertTrue("observer failed" in err && failing.remembered == 1, err)
    }
  }

  /**
   * Built from its own Host with a discarded output stream, only to obtain the ship bundle.
   */
  private val shipBundle = Host(dir, PrintStream(ByteArrayOutputStream())).shipBundle

  @Test
  fun `J12 the frontend kernel runs the body with the ship loaded, and the FUS pair is Main and Ai`() = runBlocking {
    var kinds: List<FusApiKind>? = null
    withFrontendKernelAndLoadShip(shipBundle, commonInstructionSet.encoder()) { kernel ->
      assertEquals(kernel, transactor())
      assertEquals(frontendLayers, LoadedShipEntity.single().selectors.map { it.layer }.toSet())
      // kinds is set inside the kernel block and checked after the block returns.
      withFrontendFusApis { kinds = listOf(it.mainFusApi.kind, it.aiFusApi.kind) }
    }
    assertEquals(listOf(FusApiKind.Main, FusApiKind.Ai), kinds)
  }

  @Test
  fun `captured local settings that parse as JSON are applied with the loaded ship, the others skipped, none when nothing was captured`() = runBlocking {
    // theme and size hold valid JSON values and broken={oops does not, so only the first two
    // should be applied.
    dir.resolve("settings.properties").writeText("theme=\"dark\"\nsize=12\nbroken={oops\n")
    val paths = DockPaths(mapOf(CommonDockPathKeys.configDir to dir.toString()))
    val applied = withCapturedLocalSettings(paths) {
      var result: ParsingResult? = null
      withFrontendKernelAndLoadShip(shipBundle, commonInstructionSet.encoder()) {
        result = SettingsFileEntity.all().single { it.location == SettingsFileLocation.Local }.result
      }
      result
    }
    assertEquals(ParsingResult.Success(mapOf("theme" to JsonPrimitive("dark"), "size" to JsonPrimitive(12))), applied)
    // Outside withCapturedLocalSettings nothing was captured, so no settings file entity may
    // exist.
    withFrontendKernelAndLoadShip(shipBundle, commonInstructionSet.encoder()) {
      assertNull(SettingsFileEntity.all().firstOrNull())
    }
  }
}
