// Stands in for the absent platform package fleet.api.topology: the route name of workspace services.
package fleet.api.topology

const val WORKSPACE_ROUTE: String = "workspace"
