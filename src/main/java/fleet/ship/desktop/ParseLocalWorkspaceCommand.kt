/*
 * Defers parsing of the workspace command line. The object holds the transient params and parses
 * their args entry each time it is invoked, returning a parse result rather than throwing on bad
 * input.
 */
package fleet.ship.desktop

import fleet.dock.connectors.args
import fleet.workspace.cli.ParseResult
import fleet.workspace.cli.safelyParse

/**
 * Each invoke parses the args in the transient params again, into a fresh LocalWorkspaceCommand.
 */
internal class ParseLocalWorkspaceCommand(
  private val transientShipParams: Map<String, Any>) : Function0<ParseResult<LocalWorkspaceCommand>> {
  override fun invoke(): ParseResult<LocalWorkspaceCommand> = safelyParse(LocalWorkspaceCommand(), transientShipParams.args)
}
