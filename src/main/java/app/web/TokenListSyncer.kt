package app.web

import app.host.AppHost
import app.network.NetworkClient

class TokenListSyncer(private val host: AppHost, private val items: List<*>) {
    suspend fun sync() {
        val client = NetworkClient(host)
        client.showErrors = false
        client.checkResponses(items)
    }
}
