package app.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.marketing.MarketingPopupHelper
import kr.co.fenlera.base.core.WSettingActivity

/** [KO] 알림 권한 확인 후 마케팅 팝업 표시, 권한 없으면 푸시 동의 해제 */
class NotificationPermissionJob(private val activity: WSettingActivity) {

    suspend fun execute() {
        // Below API 33 no runtime permission exists, so denied stays false.
        val denied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
            activity, Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED

        if (!denied) {
            val pushConsentListener = PopupResultListener(activity)

            MarketingPopupHelper.showMarketingPopup(activity, false, pushConsentListener)
        } else {
            // Without permission, push consent is stored as "N" and the event switch is unchecked.
            MarketingPopupHelper.setPushAgreement(activity, "N")
            WSettingActivity.setEventSwitchChecked(activity, false)
        }
    }
}
