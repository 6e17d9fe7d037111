package app.event

/**
 * Listeners of the intro's first run, each run once the first-run step is done; none are registered.
 */
class IntroEventManager {
    val listeners = ArrayList<Runnable>()

    companion object {
        var instance: IntroEventManager? = null
    }
}
