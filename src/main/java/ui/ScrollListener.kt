package ui

/**
 * Told of each vertical scroll of a WWebView, by how much it moved.
 */
fun interface ScrollListener {
    fun onScrollChanged(dy: Int)
}
