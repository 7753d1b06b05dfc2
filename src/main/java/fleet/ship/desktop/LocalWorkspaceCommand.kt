/*
 * Models the requests of the local workspace launcher as a sealed type and parses a command line
 * into one of them. Only the three launch cases carry a URL and honour the smart mode flag; Noop
 * and GrantAccess always report the flag as off.
 */
package fleet.ship.desktop

import fleet.workspace.cli.CliCommand
import java.net.URI

/**
 * What the local workspace launcher is asked to do. The url of Dev, Prod and ProdListened names the
 * workspace; enableSmartMode starts smart mode once the workspace server is up.
 */
sealed interface LocalWorkspaceCommand {
  val enableSmartMode: Boolean

  data class Dev(val url: URI, override val enableSmartMode: Boolean = false) : LocalWorkspaceCommand

  data class Prod(val url: URI, override val enableSmartMode: Boolean = false) : LocalWorkspaceCommand

  data class ProdListened(val url: URI, override val enableSmartMode: Boolean = false) : LocalWorkspaceCommand

  data class Noop(val reason: String) : LocalWorkspaceCommand {
    override val enableSmartMode: Boolean get() = false
  }

  data object GrantAccess : LocalWorkspaceCommand {
    override val enableSmartMode: Boolean get() = false
  }
}

/**
 * The command line of the local workspace launcher: a workspace url alone is a Prod launch, -dev and
 * -prodListened pick the other launches, and no url at all is a Noop. safelyParse answers the help
 * options and turns an IllegalArgumentException into help.
 */
fun LocalWorkspaceCommand(): CliCommand<LocalWorkspaceCommand> = object : CliCommand<LocalWorkspaceCommand> {
  override val usage: String =
    "usage: [-dev URL | -prodListened URL | URL | -grantAccess] [-enableSmartMode]\n" +
    "  URL                open the workspace at URL\n" +
    "  -dev URL           open the workspace at URL for development\n" +
    "  -prodListened URL  open the workspace at URL, already initialized by a listening launch\n" +
    "  -grantAccess       grant access to a workspace (not for this launcher)\n" +
    "  -enableSmartMode   start smart mode once the workspace is up"

  // Every argument is scanned once. A later URL replaces an earlier one while the kind stays, so
  // -dev u1 u2 gives Dev with u2.
  override fun parse(args: List<String>): LocalWorkspaceCommand {
    var smartMode = false
    var grantAccess = false
    var kind: String? = null
    var url: URI? = null
    val rest = args.iterator()
    while (rest.hasNext()) {
      when (val arg = rest.next()) {
        "-enableSmartMode" -> smartMode = true
        "-grantAccess" -> grantAccess = true
        "-dev", "-prodListened" -> {
          require(rest.hasNext()) { "$arg needs a URL" }
          kind = arg
          // URI.create throws IllegalArgumentException on a malformed URL, the same error type
          // that require throws, so both reach safelyParse as bad input.
          url = URI.create(rest.next())
        }
        else -> {
          // An unknown dash option is rejected rather than read as a URL.
          require(!arg.startsWith("-")) { "unknown option $arg" }
          url = URI.create(arg)
        }
      }
    }
    // grantAccess wins over any URL. -enableSmartMode alone yields Noop, because a URL is needed
    // before the flag counts.
    return when {
      grantAccess -> LocalWorkspaceCommand.GrantAccess
      url == null -> LocalWorkspaceCommand.Noop("no workspace URL given")
      kind == "-dev" -> LocalWorkspaceCommand.Dev(url, smartMode)
      kind == "-prodListened" -> LocalWorkspaceCommand.ProdListened(url, smartMode)
      else -> LocalWorkspaceCommand.Prod(url, smartMode)
    }
  }
}
