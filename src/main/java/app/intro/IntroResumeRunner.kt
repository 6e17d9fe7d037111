package app.intro

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity

/**
 * Resumes the intro once the permission screen and the permission requests are done.
 */
class IntroResumeRunner(private val activity: WMainActivity, private val fragment: IntroFragment) : Runnable {
    override fun run() {
        activity.lifecycleScope.launch {
            fragment.resumeIntro()
        }
    }
}
