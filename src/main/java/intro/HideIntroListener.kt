package intro

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.fragments.WebRootFragment

/**
 * Removes the intro once it has faded out, leaving the web page.
 */
class HideIntroListener(
    private val fragment: WebRootFragment,
    private val activity: WMainActivity
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val intro = activity.findStartIntroFragment() ?: return
        activity.supportFragmentManager.beginTransaction().remove(intro).commitAllowingStateLoss()
    }
}
