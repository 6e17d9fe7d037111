package app.main

import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import app.api.ApiException
import app.marketing.MarketingPopupHelper
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WSettingActivity

/**
 * The settings' push switch, once the server's state is loaded: on asks for consent
 * (NotificationPermissionJob), off sends push agreement "N".
 */
class PushSwitchListener(private val activity: WSettingActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!activity.loaded) return
        activity.lifecycleScope.launch {
            if (isChecked) {
                // Offline or server errors have been shown by the request already.
                try {
                    NotificationPermissionJob(activity).execute()
                } catch (e: ApiException) {
                }
            } else {
                MarketingPopupHelper.setPushAgreement(activity, "N")
            }
        }
    }
}
