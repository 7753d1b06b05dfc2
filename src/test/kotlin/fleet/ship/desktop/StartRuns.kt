/*
 * Runs the host's start entry point in-process for tests. runStart returns the exit code and the
 * printed output, and stderrOf redirects System.err and sets system properties only while one
 * block runs.
 */
package fleet.ship.desktop

import fleet.ship.desktop.example.runHost
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Runs the start with [argv], within [timeoutMillis]; its exit code and what it printed. */
internal fun runStart(argv: List<String>, timeoutMillis: Long = 60_000): Pair<Int, String> {
  val buffer = ByteArrayOutputStream()
  // The print stream flushes into buffer on every write. withTimeout cancels runHost and throws
  // once timeoutMillis pass, so a hung start fails the test instead of blocking it.
  val code = runBlocking { withTimeout(timeoutMillis) { runHost(argv, PrintStream(buffer, true)) } }
  return code to buffer.toString()
}

/** Runs [block] with the given system properties, returning what went to System.err (transports and logs). */
internal fun stderrOf(props: Map<String, String> = emptyMap(), block: () -> Unit): String {
  val err = ByteArrayOutputStream()
  val old = System.err
  props.forEach { (k, v) -> System.setProperty(k, v) }
  System.setErr(PrintStream(err, true))
  try {
    block()
  }
  finally {
    System.setErr(old)
    props.keys.forEach(System::clearProperty)
  }
  return err.toString()
}
