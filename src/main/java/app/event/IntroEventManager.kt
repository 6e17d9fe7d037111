package app.event

/**
 * Listeners of the intro's first run; none are registered.
 */
class IntroEventManager {
    val listeners = ArrayList<Any>()

    companion object {
        var instance: IntroEventManager? = null
    }
}
