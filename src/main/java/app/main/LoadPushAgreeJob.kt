package app.main

import app.api.ApiException
import kr.co.fenlera.base.core.WSettingActivity

/** [KO] 서버 동기화 작업 */
class LoadPushAgreeJob(private val activity: WSettingActivity) {

    suspend fun execute() {
        try {
            // Load failures are ignored, but other exceptions still propagate.
            WSettingActivity.loadPushAgreeState(activity)
        } catch (e: ApiException) {
            // [KO] 실패 무시
        }
    }
}
