/*
 * Sends the given requests through the client's checkResponses with error display off, ignoring
 * any ApiException so callers never see one.
 */
package app.web

import app.api.ApiException
import app.main.BaseActivity
import api.ApiRequest
import app.network.NetworkClient

class TokenListSyncer(private val host: BaseActivity, private val items: List<ApiRequest>) {
    suspend fun sync() {
        val client = NetworkClient(host)
        client.showErrors = false
        try {
            client.checkResponses(items)
        } catch (e: ApiException) {
        }
    }
}
