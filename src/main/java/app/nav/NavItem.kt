package app.nav

/** A navigation item; nodeRef().node() is its node (null when none). */
open class NavItem(private val node: Any?) {
    fun nodeRef() = Ref(node)

    class Ref(private val node: Any?) {
        fun node() = node
    }
}
