/*
 * One shared usage-statistics event log group, with id freeze.reports at version 1.
 */
package fleet.ship.desktop

import fleet.common.fus.EventLogGroup

/**
 * The usage statistics group of UI freeze reports, registered by ShipDesktopPlugin.
 */
internal object FreezeReports {
  val eventGroup: EventLogGroup = EventLogGroup("freeze.reports", 1)
}
