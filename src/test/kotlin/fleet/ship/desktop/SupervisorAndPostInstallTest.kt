/*
 * Tests the supervisor ship and the post-install mode of the desktop start. Some tests call
 * runStart with command-line arguments and check the exit code and the printed lines. Others build
 * a Host in a temp directory and launch a ship in its context through withShip or
 * withShipForSupervisor, then read the kernels directly. The post-install tests share the
 * process-wide ranPostInstallHooks list, so each one counts only the entries added after the size
 * it noted first. The postInstall helper wires two bare Transactors to hooks of its own and checks
 * when the DockExit completes relative to them.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.asOf
import fleet.bundles.CoordinatesResolution
import fleet.bundles.LayerId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.AuthorizerSpec
import fleet.common.WorkspacePublishingDataEntity
import fleet.dock.api.DockExit
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipDescriptor
import fleet.dock.connectors.PostInstall
import fleet.dock.connectors.SupervisorShipParams
import fleet.dock.connectors.supervisorShipId
import fleet.frontend.ui.internal.WorkspaceKernelEntity
import fleet.kernel.Transactor
import fleet.kernel.TransactorMiddleware
import fleet.kernel.getLastKnownDb
import fleet.kernel.plugins.PostInstallHooks
import fleet.kernel.plugins.SelectorContext
import fleet.kernel.plugins.pluginsInstallation
import fleet.kernel.plugins.ranPostInstallHooks
import fleet.kernel.waitForNotNull
import fleet.modules.api.FleetModuleLayer
import fleet.modules.api.FleetModuleLayerLoader
import fleet.rpc.core.LocalEndpoints
import fleet.ship.desktop.example.Host
import fleet.ship.desktop.example.settledState
import fleet.util.UID
import fleet.workspace.HostAndPort
import fleet.workspace.LocalWorkspace
import fleet.workspace.WorkspaceRemoteKernel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SupervisorAndPostInstallTest {
  /**
   * Command-line runs here are capped at 30 seconds, half of runStart's default.
   */
  private fun run(vararg args: String): Pair<Int, String> = runStart(args.toList(), 30_000)

  private fun <T> withHost(body: suspend Host.() -> T): T = runBlocking {
    // The host's printed output goes to a throwaway buffer because these tests read state from the
    // ship and the kernels instead.
    val host = Host(Files.createTempDirectory("supervisor"), PrintStream(ByteArrayOutputStream()))
    // The body runs inside the host's coroutine context and under a 30-second timeout, so a ship
    // that never settles fails the test.
    withTimeout(30_000) { withContext(host.context()) { host.body() } }
  }

  @Test
  fun `J5 the supervisor ship runs on the supervisor id with the workspace server's port`() {
    val (code, out) = run("supervisor")
    assertEquals(0, code, out)
    // The supervisor runs under the fixed supervisorShipId, so the workspaceId it prints must be
    // exactly that id.
    assertContains(out, "workspaceId=${supervisorShipId.id}\n")
    // [1-9][0-9]* rejects 0 and numbers with a leading zero. For example, workspacePort=0 fails
    // and workspacePort=52311 passes.
    assertTrue(Regex("workspacePort=[1-9][0-9]*\n").containsMatchIn(out), out)
  }

  @Test
  fun `the supervisor refuses any other ship id before starting`() {
    // A random id stands for any id other than supervisorShipId. The exact-output check shows the
    // refusal is the only thing printed.
    val (code, out) = run("supervisor", "--ship-id", UID.random().id)
    assertEquals(1, code)
    assertEquals("failed: Supervisor is a singleton and can only be launched with id $supervisorShipId\n", out)
  }

  @Test
  fun `the workspace kernel is registered once the workspace is up and its publishing data is on the waiting list`() = withHost {
    withShip(SupervisorShipLauncher(), SupervisorShipParams(), emptyMap(), supervisorShipId) { ship ->
      val port = ship.settledState().values["workspacePort"].toString().toInt()
      // The port is taken from the ship's settled state and used to find the workspace server's
      // endpoint at 127.0.0.1. single() requires that endpoint to serve exactly one service, which
      // must be the workspace kernel.
      val workspace = LocalEndpoints.find("127.0.0.1:$port")!!.services.values.single() as WorkspaceRemoteKernel
      // Registration may come after the port is known, so the test polls for up to 5 seconds until
      // one WorkspaceKernelEntity appears.
      val registered = withTimeout(5_000) { waitForNotNull { WorkspaceKernelEntity.all().singleOrNull() } }
      // assertSame checks identity: the registered kernel must be the very transactor the
      // workspace server uses.
      assertSame(workspace.transactor, registered.kernel)
      // asOf reads the publishing data from the workspace kernel's own latest db, not from the
      // host's kernel.
      val authorizers = getLastKnownDb(workspace.transactor).asOf { WorkspacePublishingDataEntity.all().single().authorizers }
      assertEquals(listOf(AuthorizerSpec.WaitingList), authorizers)
    }
  }

  @Test
  fun `layout is recovered only when asked and the bundle has not expired`() {
    // Launches the supervisor with the given recoverLayout and a bundle that expires
    // expiresInMillis from now (null means no expiry). It returns the enableLayoutRecovery value
    // that the launch callback saw.
    fun recovers(recoverLayout: Boolean, expiresInMillis: Long?): Boolean = withHost {
      // Empty module layer and loader objects fill the bundle, so only recoverLayout and the
      // expiry vary between cases.
      val bundle = ShipBundle(object : FleetModuleLayer {},
                              ShipDescriptor("ship.desktop", expiresAtEpochMillis = expiresInMillis?.let { System.currentTimeMillis() + it }))
      var recovery: Boolean? = null
      withShipForSupervisor(SupervisorShipParams(recoverLayout), supervisorShipId, localFsd, CoordinatesResolution(),
                            object : FleetModuleLayerLoader {}, bundle) { recovery = it.enableLayoutRecovery }
      // If the callback never ran, recovery is still null and !! fails the test.
      recovery!!
    }
    // Recovery is expected when asked with no expiry or with an hour left. It is not expected when
    // the bundle expired an hour ago, or when it was not asked for even though time is left.
    assertTrue(recovers(true, null))
    assertTrue(recovers(true, 3_600_000))
    assertFalse(recovers(true, -3_600_000))
    assertFalse(recovers(false, 3_600_000))
  }

  @Test
  fun `J6 post-install runs the frontend's then the workspace's hooks for its type and quits with 0`() {
    // ranPostInstallHooks is shared across tests, so only entries past this size belong to this
    // run.
    val before = ranPostInstallHooks.size
    // t5type is the PostInstall type passed on the command line, and each hook's note starts with
    // it.
    val (code, out) = run("post-install", "t5type")
    assertEquals(0, code, out)
    val ran = ranPostInstallHooks.drop(before)
    // Exactly two hooks must have run; their order is checked by position, frontend first and
    // workspace second.
    assertEquals(2, ran.size, ran.toString())
    assertTrue(ran[0].startsWith("post-install hook t5type ran in the kernel of the frontend") &&
               ran[1].startsWith("post-install hook t5type ran in the kernel of the workspace"), ran.toString())
  }

  @Test
  fun `post-install fails without a PostInstall and starts nothing`() {
    val before = ranPostInstallHooks.size
    // Only --dir is given, so there is no PostInstall type. The start must fail with code 1 and
    // exactly that message.
    val (code, out) = run("post-install", "--dir", Files.createTempDirectory("pi").toString())
    assertEquals(1 to "failed: PostInstall type must be specified\n", code to out)
    // An unchanged hook count shows that no hook ran before the failure.
    assertEquals(before, ranPostInstallHooks.size)
  }

  // runs runFrontendPostInstall on a frontend and a workspace kernel whose hooks note whether the dock had quit
  private fun postInstall(workspaceHookFails: Boolean): Pair<List<String>, DockExit> = runBlocking {
    val frontend = Transactor()
    val workspace = Transactor()
    // Each hook records exit.exitCode.isCompleted, which shows whether the dock had already quit
    // when that hook ran.
    val exit = DockExit()
    val ran = mutableListOf<String>()
    // The hooks are installed in each kernel's meta under PostInstallHooks, and both close over
    // the same exit and ran list.
    frontend.meta[PostInstallHooks] = listOf { type -> ran += "frontend $type quit=${exit.exitCode.isCompleted}" }
    workspace.meta[PostInstallHooks] = listOf { type ->
      ran += "workspace $type quit=${exit.exitCode.isCompleted}"
      // The failing hook notes itself before throwing, so ran still gets two entries.
      if (workspaceHookFails) error("hook failed")
    }
    // Layer ids map to the two kernels, and each becomes a SelectorContext with the identity
    // middleware for pluginsInstallation.
    val layers = mapOf(LayerId("frontend") to frontend, LayerId("workspace") to workspace)
    // frontend + exit puts the frontend transactor and the DockExit into the context of the
    // installation and of the post-install call.
    withContext(frontend + exit) {
      emptyFlow<ResolvedPluginsConfig>().pluginsInstallation(
        CoordinatesResolution(), object : FleetModuleLayerLoader {}, null, emptyList(),
        layers.mapValues { SelectorContext(TransactorMiddleware.Identity, it.value) }, layers.keys, false) {
        // runCatching keeps a hook failure from escaping postInstall, so the caller can still
        // inspect ran and exit.
        runCatching {
          // The deferred is created already completed with a LocalWorkspace holding the workspace
          // transactor.
          runFrontendPostInstall(CompletableDeferred(LocalWorkspace(HostAndPort("127.0.0.1", 1), "s", workspace)), PostInstall("T"))
        }
      }
    }
    ran to exit
  }

  @Test
  fun `the hooks run for the frontend and then the workspace, and the dock quits with 0 only after both`() {
    val (ran, exit) = postInstall(workspaceHookFails = false)
    // Both notes say quit=false, so each hook ran before the exit code was set. Only after both
    // did the dock quit with 0.
    assertEquals(listOf("frontend T quit=false", "workspace T quit=false"), ran)
    assertEquals(0, exit.exitCode.getCompleted())
    // When the workspace hook throws, the exit code stays uncompleted, so the dock never reports 0
    // after a failed hook.
    val (ranUntilFailure, exitAfterFailure) = postInstall(workspaceHookFails = true)
    assertEquals(2, ranUntilFailure.size)
    assertFalse(exitAfterFailure.exitCode.isCompleted)
  }
}
