/*
 * Adapts a Runnable into an animator listener, so the given action runs once the animation ends.
 */
package app.intro

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimationEndRunner(private val action: Runnable): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        action.run()
    }
    override fun onAnimationPause(animation: Animator) {
        super.onAnimationPause(animation)
    }
}
