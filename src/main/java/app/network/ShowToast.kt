/*
 * Shows a long toast on the client's activity, cancelling the one held in SnackbarHolder so only
 * the latest stays visible.
 */
package app.network

import android.widget.Toast
import util.SnackbarHolder

class ShowToast(private val client: NetworkClient, private val message: String) {

    fun show() {
        val activity = client.activity ?: return
        SnackbarHolder.toast?.cancel()
        SnackbarHolder.toast = Toast.makeText(activity, message, Toast.LENGTH_LONG).apply { show() }
    }
}
