package app.main

import androidx.core.app.ActivityCompat
import app.api.ApiException
import app.network.NetworkClient
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.common.http.ResourcePUSH

/** [KO] 푸시 리소스 요청 후 앱 종료 */
class ExitAppJob(private val activity: WSettingActivity) {

    suspend fun execute() {
        try {
            val client = NetworkClient(activity)
            // finishAffinity runs only after the request returns. On ApiException the app stays
            // open.
            client.fetchBody(ResourcePUSH(activity))

            ActivityCompat.finishAffinity(activity)
        } catch (e: ApiException) {
            // [KO] 실패 시 종료하지 않음
        }
    }
}
