package intro

import pl.droidsonroids.gif.AnimationListener

/**
 * Runs [action] when the GIF finishes a loop.
 */
class AnimationCompleteListener(private val action: Runnable) : AnimationListener {
    override fun onAnimationCompleted(loopNumber: Int) {
        action.run()
    }
}
