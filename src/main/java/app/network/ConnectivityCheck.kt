/*
 * Checks whether the active network reports internet capability before requests run, and throws an
 * ApiException with code 8000 when it does not.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import api.ErrorMessages
import app.api.ApiException

class ConnectivityCheck(private val client: NetworkClient) {

    suspend fun check() {
        val activity = client.activity ?: return
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities count as offline, while a client with
        // no activity skips the check entirely.
        val connected = cm.activeNetwork
            ?.let(cm::getNetworkCapabilities)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        if (connected) {
            return
        }
        if (client.showErrors) client.showToast("${ErrorMessages.messages[8000]}")
        throw ApiException(8000, "${ErrorMessages.messages[8000]}", null)
    }
}
