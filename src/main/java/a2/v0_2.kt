package a2

/** A navigation node; l_3() is its child node (null when none). */
open class v0_2(private val child: Any?) {
    fun l_3() = child
}
