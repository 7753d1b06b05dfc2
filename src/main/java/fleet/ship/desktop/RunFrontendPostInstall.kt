/*
 * Runs post-installation hooks in two rounds, first in the caller's kernel context and then in the
 * workspace kernel's context, waiting for plugins before each round, and then quits with exit code
 * 0.
 */
package fleet.ship.desktop

import fleet.dock.api.DockExit
import fleet.dock.connectors.PostInstall
import fleet.kernel.KernelContextElement
import fleet.kernel.plugins.runPostInstallHooks
import fleet.kernel.plugins.waitForPlugins
import fleet.workspace.LocalWorkspace

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

suspend fun runFrontendPostInstall(localWorkspaceDeferred: Deferred<LocalWorkspace>, postInstall: PostInstall) {
  // Suspends until the local workspace is ready; its transactor becomes the kernel for the second
  // round.
  localWorkspaceDeferred.await().transactor.let { workspaceKernel ->
    waitForPlugins()
    PostInstallationWorkspaceShipLauncher.logger.info { "Trying to run frontend post-installation hooks" }
    runPostInstallHooks(postInstall.type)
    withContext(KernelContextElement(workspaceKernel)) {
      waitForPlugins()
      PostInstallationWorkspaceShipLauncher.logger.info { "Trying to run workspace post-installation hooks" }
      runPostInstallHooks(postInstall.type)
    }
  }
  // Reached only after both rounds finish; an exception from any hook skips the quit.
  DockExit.fromContext().quit(0)
}
