/*
 * Registers two FUS API entities in one database change, the main one and the AI one, both keyed
 * by the same workspace uid.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.WorkspaceId
import fleet.common.createFusApiEntity
import fleet.dock.connectors.fus.FusApiKind

internal class FusApisChangeBlock(
  private val fusApis: FrontendFusApis,
  private val workspaceId: WorkspaceId,
) : Function1<ChangeScope, Unit> {
  override fun invoke(scope: ChangeScope) {
    // The two calls differ only in which API and kind they pass.
    createFusApiEntity(scope, fusApis.mainFusApi, FusApiKind.Main, workspaceId.uid)
    createFusApiEntity(scope, fusApis.aiFusApi, FusApiKind.Ai, workspaceId.uid)
  }
}
