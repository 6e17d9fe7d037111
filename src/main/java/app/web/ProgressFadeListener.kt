/*
 * Fades a progress bar out when the animation it listens to ends: the bar's opacity goes back to
 * full, then animates to zero over 400 ms.
 */
package app.web

import android.animation.Animator
import android.widget.ProgressBar

class ProgressFadeListener(private val progressBar: ProgressBar) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        progressBar.setAlpha(1.0f)
        progressBar.animate().alphaBy(1.0f).alpha(0.0f).setDuration(400L).start()
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
