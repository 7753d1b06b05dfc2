// Stands in for the absent platform package fleet.modules.api: the module-system types the ships
// pass around (module info, module layer and the loader that builds layers); the launchers only
// hand them on.
package fleet.modules.api

interface FleetModuleInfo

interface FleetModuleLayer

interface FleetModuleLayerLoader
