/*
 * Runs body against a frontend kernel built for shipBundle and userId. withRete receives failFast
 * and whether the app runs from sources, and inside it a FrontendKernelViewSetup is invoked as the
 * receiver.
 */
package fleet.ship.desktop

import fleet.api.UserId
import fleet.dock.api.ShipBundle
import fleet.kernel.Transactor
import fleet.kernel.rete.withRete
import fleet.preferences.FleetFromSourcesPaths
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [body] against a frontend kernel for [shipBundle] inside a Rete.
 */
internal suspend fun withFrontendKernelViewBody(
    scope: CoroutineScope,
    transactor: Transactor,
    failFast: Boolean,
    shipBundle: ShipBundle,
    userId: UserId,
    body: suspend CoroutineScope.() -> Unit,
) {
    withRete(failFast, FleetFromSourcesPaths.isRunningFromSources()) {
        with(FrontendKernelViewSetup(shipBundle, failFast, userId, body)) { invoke() }
    }
}
