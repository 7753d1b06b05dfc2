// Stands in for the absent platform package fleet.common.fus: usage-statistics event groups and their
// registration by plugins (kept in a process-wide list; nothing is sent).
package fleet.common.fus

import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.plugins.ContributionScope
import java.util.concurrent.CopyOnWriteArrayList

@RequiresOptIn
annotation class UnsafeFus

class EventLogGroup(val id: String, val version: Int) {
  override fun toString(): String = "$id v$version"
}

val registeredEventLogGroups: MutableList<Pair<FusApiKind, EventLogGroup>> = CopyOnWriteArrayList()

@UnsafeFus
fun ContributionScope.eventLogGroup(group: () -> EventLogGroup, kind: FusApiKind) {
  registeredEventLogGroups.add(kind to group())
}
