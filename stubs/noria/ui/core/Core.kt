// Stands in for the absent platform package noria.ui.core: the UI node tree of a window, and the test nodes
// and test tree built from its transparent nodes.
package noria.ui.core

data class TestNode(val id: Long, val role: String, val text: String?)

data class TestTree(val value: Map<Long, List<TestNode>>)

class UiNode(val id: Long, val role: String, val text: String?, val transparent: Boolean, val children: MutableList<UiNode> = mutableListOf())

class UiRoot(val focusRoot: UiNode)

class WindowData(val uiRoot: UiRoot)

// Depth first, the root included.
fun allTransparentNodes(root: UiNode): List<UiNode> =
  (if (root.transparent) listOf(root) else emptyList()) + root.children.flatMap { allTransparentNodes(it) }

fun UiNode.toTestNode(): TestNode = TestNode(id, role, text)
