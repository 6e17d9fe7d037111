package app.nav

import a2.u0_2
import a2.v0_2
import t3.x0_2

class NavItemFilter(val kind: Int) : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean {
        val item = value as x0_2
        return when (kind) {
            0 -> { // LEAF_FILTER
                val node = item.v0().c()
                node != null && node is v0_2 && node.l_3() is u0_2
            }
            else -> { // NODE_FILTER
                val node = item.v0().c()
                node != null && (node is u0_2 || node is v0_2)
            }
        }
    }

    companion object {
        val LEAF_FILTER = NavItemFilter(0)
        val NODE_FILTER = NavItemFilter(1)
    }
}
