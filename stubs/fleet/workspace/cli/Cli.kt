// Stands in for the absent platform package fleet.workspace.cli: parses a ship's command line into a
// command, answering a help request (or a bad argument) with the usage text.
package fleet.workspace.cli

interface CliCommand<out T> {
  val usage: String
  fun parse(args: List<String>): T
}

sealed interface ParseResult<out T> {
  data class CommandHelp(val usage: String) : ParseResult<Nothing>
  data class ParsedCommand<out T>(val command: T) : ParseResult<T>
}

fun <T> safelyParse(command: CliCommand<T>, args: List<String>): ParseResult<T> =
  if (args.any { it == "-h" || it == "-help" || it == "--help" }) ParseResult.CommandHelp(command.usage)
  else try {
    ParseResult.ParsedCommand(command.parse(args))
  }
  catch (e: IllegalArgumentException) {
    ParseResult.CommandHelp("error: ${e.message}\n" + command.usage)
  }
