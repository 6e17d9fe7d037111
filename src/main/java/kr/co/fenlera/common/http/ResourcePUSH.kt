/*
 * Describes a POST request that sends the saved account id and token from the _pref_app
 * preferences along with mode push_one, and its response parser does nothing.
 */
package kr.co.fenlera.common.http

import android.content.Context
import androidx.annotation.Keep
import java.io.InputStream
import annotations.ResourceInfo
import api.ApiRequest

@ResourceInfo(
    host = "https://api.service.example",
    url = "/api.web.php",
    method = "POST"
)
@Keep
//일반 POST
class ResourcePUSH(private val context: Context) : ApiRequest() {

    override fun fixedParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        val prefs = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        // A missing preference falls back to an empty string, so the !! does not throw.
        params["account_id"] = prefs.getString("kAccountID", "")!!
        params["aos_token"] = prefs.getString("kGCM_KEY", "")!!
        params["mode"] = "push_one"
        return params
    }

    override fun parsor(response: InputStream) {

    }
}
