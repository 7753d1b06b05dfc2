// Stands in for the absent platform package fleet.preferences: run-mode switches read from system
// properties (fleet.shortCircuit, fleet.testMode; both default off).
package fleet.preferences

object FleetFromSourcesPaths {
  fun isRunningFromSources(): Boolean = System.getProperty("fleet.fromSources").toBoolean()
}

fun fleetProperty(name: String): String? = System.getProperty(name)

fun isFleetShortCircuitMode(): Boolean = System.getProperty("fleet.shortCircuit").toBoolean()

fun isFleetTestMode(): Boolean = System.getProperty("fleet.testMode").toBoolean()
