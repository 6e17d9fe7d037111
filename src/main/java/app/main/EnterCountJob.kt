/*
 * Sends an enter_cnt request to the server, carrying the bundle's push_seq string, with the
 * client's error display turned off.
 */
package app.main

import android.os.Bundle
import app.network.NetworkClient
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.common.http.ApiFormApp

/** [KO] 푸시 진입 카운트 서버 전송 */
class EnterCountJob(private val activity: WMainActivity, private val bundle: Bundle) {

    suspend fun execute() {
        val client = NetworkClient(activity)
        client.showErrors = false

        val api = ApiFormApp(activity)
        // idx is null when the bundle holds no push_seq.
        api.setParams(mapOf("mode" to "enter_cnt", "idx" to bundle.getString("push_seq")))

        client.fetchBody(api)
    }
}
