package app.nav

/** A navigation node; child() is its child node (null when none). */
open class NavNode(private val child: Any?) {
    fun child() = child
}
