package t3

/** A navigation item; v0().c() is its node (null when none). */
open class x0_2(private val node: Any?) {
    fun v0() = Ref(node)

    class Ref(private val node: Any?) {
        fun c() = node
    }
}
