/*
 * Logs the saved user out on the server by posting a login_stat of N for their member id, then
 * erases the stored login info.
 */
package app.web

import app.api.ApiException
import app.main.BaseActivity
import account.AccountStore
import kr.co.fenlera.common.http.ApiFormApp
import app.network.NetworkClient

class LoginStatClearer(private val host: BaseActivity) {
    suspend fun clear() {
        val info = AccountStore(host).loadLoginInfo()
        // With no saved info or no userId, nothing is sent and nothing is erased.
        if (info == null) return
        val userId = info.optString("userId") ?: return
        
        try {
            val client = NetworkClient(host)
            client.showErrors = false
            val request = ApiFormApp(host)
            request.setParams(mapOf(
                "mode" to "set_login_stat",
                "login_stat" to "N",
                "member_id" to userId
            ))
            client.fetchBody(request)
        } catch (e: ApiException) {
        }
        // Runs even after an ApiException, so a failed server call still logs the user out
        // locally; any other exception skips this step.
        AccountStore(host).saveLoginInfo(null)
    }
}
