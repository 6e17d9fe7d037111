package app.main

import kr.co.fenlera.base.core.WSettingActivity

/**
 * The marketing popup's answer in the settings: the push switch shows it.
 */
class PopupResultListener(private val activity: WSettingActivity) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        WSettingActivity.setEventSwitchChecked(activity, agreed)
    }
}
