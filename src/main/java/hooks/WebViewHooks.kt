package hooks

/**
 * Hooks registered on WWebView set-up; none are registered.
 */
class WebViewHooks {
    val items = ArrayList<Any>()

    companion object {
        var instance: WebViewHooks? = null
    }
}
