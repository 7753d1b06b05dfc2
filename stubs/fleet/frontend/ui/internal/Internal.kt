// Stands in for the absent platform package fleet.frontend.ui.internal: latency reporting types and locals, and
// the entity that holds the workspace kernel.
package fleet.frontend.ui.internal

import androidx.compose.runtime.ProvidableCompositionLocal
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.Transactor
import fleet.tracing.runtime.Span
import kotlinx.coroutines.flow.Flow

fun interface LatencyReporter {
  fun report(spans: List<Span>)
}

data class LatencyStats(val name: String, val value: Double)

val LocalLatencyReporter = ProvidableCompositionLocal<LatencyReporter>("LocalLatencyReporter")

val LocalLatencyStats = ProvidableCompositionLocal<Flow<LatencyStats>>("LocalLatencyStats")

class WorkspaceKernelEntity(eid: EID) : Entity(eid) {
  val kernel: Transactor by kernelAttr

  companion object : EntityType.Of<WorkspaceKernelEntity>("WorkspaceKernel", ::WorkspaceKernelEntity) {
    val kernelAttr = required<Transactor>("kernel")
  }
}
