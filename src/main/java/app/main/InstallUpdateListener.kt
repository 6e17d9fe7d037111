/*
 * Watches install-state updates and, once a download finishes, asks the activity's update manager
 * to complete the update.
 */
package app.main

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import kr.co.fenlera.base.core.WMainActivity

/** [KO] 업데이트 진행 상태 콜백 */
class InstallUpdateListener(private val activity: WMainActivity) : InstallStateUpdatedListener {

    override fun onStateUpdate(state: InstallState) {
        // Every other status, such as installing or failed, is ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            activity.getAppUpdateManager().completeUpdate()
        }
    }
}
