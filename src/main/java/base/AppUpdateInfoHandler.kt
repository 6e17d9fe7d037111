package base

import app.main.InstallUpdateListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.UpdateAvailability
import kr.co.fenlera.base.core.WMainActivity

/**
 * Starts the Play update flow of [updateType] (AppUpdateType) when the store has an update that allows it.
 */
class AppUpdateInfoHandler(private val activity: WMainActivity, private val updateType: Int) {
    fun handle(info: AppUpdateInfo) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(updateType)) {
            val manager = activity.getAppUpdateManager()
            manager.registerListener(InstallUpdateListener(activity))
            manager.startUpdateFlowForResult(
                info,
                activity.updateLauncher,
                AppUpdateOptions.newBuilder(updateType).build()
            )
        }
    }
}
