/*
 * Sends a set_statistic request naming the page, with error display off; an ApiException is
 * swallowed, while other exceptions still propagate.
 */
package app.main

import app.api.ApiException
import app.network.NetworkClient
import kr.co.fenlera.common.http.ApiFormApp

/** [KO] 통계 수집 서버 전송 */
class SetStatisticJob(private val activity: BaseActivity, private val page: CharSequence) {

    suspend fun execute() {
        try {
            val client = NetworkClient(activity)
            // Keeps failures hidden from the user.
            client.showErrors = false

            val api = ApiFormApp(activity)
            api.setParams(mapOf("mode" to "set_statistic", "page" to page))

            client.fetchBody(api)
        } catch (e: ApiException) {
            // [KO] 실패 무시
        }
    }
}
