// Stands in for the absent platform package fleet.frontend.ui.db: renders a body with the given kernel's last known
// db bound, so entity reads inside it see that kernel.
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.asOf
import fleet.kernel.Transactor
import fleet.kernel.getLastKnownDb
import noria.NoriaContext

fun withKernel(context: NoriaContext, kernel: Transactor, body: NoriaContext.() -> Unit) {
  getLastKnownDb(kernel).asOf { context.body() }
}
