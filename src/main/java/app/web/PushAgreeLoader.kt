/*
 * Fetches the push agreement total for a bridge event, wraps the server's result string as a
 * one-field result object, and runs the named JavaScript callback in the event's web view.
 */
package app.web

import app.api.ApiException
import app.main.BaseActivity
import app.network.NetworkClient
import app.util.ScriptBuilder
import kr.co.fenlera.base.component.BridgeEvent
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONObject

class PushAgreeLoader(private val host: BaseActivity, private val event: BridgeEvent, private val callbackName: String) {
    suspend fun load() {
        val client = NetworkClient(host)
        val request = ApiFormApp(host)
        request.setParams(mapOf("mode" to "get_push_agree_tot"))
        val response = try {
            client.fetchBody(request) as JSONObject
        } catch (e: ApiException) {
            // On an API failure the callback is never called.
            return
        }
        // Throws JSONException if the response has no result field.
        val result = JSONObject().put("result", response.getString("result"))
        // Hands the result back to the page's JavaScript callback
        event.webView.loadUrl(ScriptBuilder.buildCall(callbackName, result.toString()))
    }
}
