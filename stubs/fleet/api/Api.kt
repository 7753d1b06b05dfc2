// Stands in for the absent platform package fleet.api: the id types of hosts, workspaces and users.
package fleet.api

import fleet.util.UID

data class HostId(val uid: UID)

data class WorkspaceId(val uid: UID)

data class UserId(val uid: UID)
