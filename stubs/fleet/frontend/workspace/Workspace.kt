// Stands in for the absent platform package fleet.frontend.workspace: opens the paths a request names, a directory
// as a workspace root and a file (created when missing) as a view with a tab in the last focused window.
package fleet.frontend.workspace

import fleet.common.fs.FsAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.lastFocusedWindowOrNull
import fleet.frontend.navigation.ViewEntity
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path

suspend fun openOrCreateFilesFromRequest(params: LocalWorkspaceParams) {
  val paths = params.paths.map { Path.of(it).toAbsolutePath().normalize() }
  paths.filter { Files.notExists(it) }.forEach {
    it.parent?.let(Files::createDirectories)
    Files.createFile(it)
  }
  change {
    paths.forEach { path ->
      val address = FsAddress(null, path.map { it.toString() })
      if (Files.isDirectory(path)) {
        SharedWorkspaceRootEntity.new {
          it[SharedWorkspaceRootEntity.dirAddressAttr] = address
          it[SharedWorkspaceRootEntity.presentableNameAttr] = path.fileName?.toString() ?: path.toString()
        }
      }
      else {
        val window = lastFocusedWindowOrNull()
        val tabGroup = TabGroupEntity.all().firstOrNull { it.window == window }
                       ?: TabGroupEntity.new { if (window != null) it[TabGroupEntity.windowAttr] = window }
        val view = ViewEntity.new { it[ViewEntity.fileAddressAttr] = address }
        TabEntity.new {
          it[TabEntity.viewAttr] = view
          it[TabEntity.tabGroupAttr] = tabGroup
        }
      }
    }
  }
}
