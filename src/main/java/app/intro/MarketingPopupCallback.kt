package app.intro

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity

/**
 * The marketing popup's answer on the first run: the first run then finishes.
 */
class MarketingPopupCallback(
    private val activity: WMainActivity,
    private val fragment: IntroFragment
) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        activity.lifecycleScope.launch {
            fragment.completeFirstLaunch(activity)
        }
    }
}
