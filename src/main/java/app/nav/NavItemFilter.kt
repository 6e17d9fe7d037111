/*
 * Tests whether a NavItem's referenced node passes one of two checks: LEAF_FILTER needs a NavNode
 * whose child is a NavLeaf, and NODE_FILTER accepts any NavLeaf or NavNode.
 */
package app.nav

class NavItemFilter(val kind: Int) : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        // A non-NavItem argument throws ClassCastException.
        val item = value as NavItem
        return when (kind) {
            0 -> { // LEAF_FILTER
                val node = item.nodeRef().node()
                node != null && node is NavNode && node.child() is NavLeaf
            }
            else -> { // NODE_FILTER
                val node = item.nodeRef().node()
                node != null && (node is NavLeaf || node is NavNode)
            }
        }
    }

    companion object {
        val LEAF_FILTER = NavItemFilter(0)
        val NODE_FILTER = NavItemFilter(1)
    }
}
