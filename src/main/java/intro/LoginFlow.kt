package intro

import app.api.ApiException
import app.network.NetworkClient
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.fragments.WebRootFragment
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONObject

/**
 * Auto-login with the saved user info: the member is reported logged in, then the start page loads.
 * A failed report still loads the page.
 */
suspend fun WMainActivity.loginFlow(memberId: String, fragment: WebRootFragment, userInfo: JSONObject) {
    try {
        val client = NetworkClient(this)
        client.showErrors = false
        val request = ApiFormApp(this)
        request.setParams(mapOf("mode" to "set_login_stat", "login_stat" to "Y", "member_id" to memberId))
        client.fetchBody(request)
    } catch (e: ApiException) {
    }
    fragment.completeInit()
}
