/*
 * Builds the app's form request to the API. Callers set the mode-specific params with setParams or
 * params. fixedParams adds the app key, device id, account id and push token, and parsor turns the
 * JSON answer into the error fields and the body.
 */
package kr.co.fenlera.common.http

import android.content.Context
import annotations.ResourceInfo
import api.ApiRequest
import appinfo.AppInfo
import account.AccountStore
import errors.FailureException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's form POST to the API. The answer is a JSON object whose error_code (0 on success) and
 * error_msg become [errorCode] and [errorMsg]; the whole object is the [body].
 */
@ResourceInfo(
    host = "https://api.service.example",
    url = "/api.web.php",
    method = "POST"
)
class ApiFormApp(private val context: Context) : ApiRequest() {
    private var result: JSONObject? = null

    fun setParams(map: Map<String, Any?>) {
        requestParams = map
    }

    /**
     * The chaining form of setParams, as in ApiFormApp(context).params(map).
     */
    fun params(map: Map<String, Any?>): ApiFormApp {
        setParams(map)
        return this
    }

    /**
     * Reads the preferences on every call, so a changed account id or token shows up in the next
     * map.
     */
    override fun fixedParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        val prefs = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        params["app_key"] = AppInfo(context).appKey
        params["device_id"] = AccountStore(context).getDeviceId()
        // A missing value is sent as an empty string.
        params["account_id"] = prefs.getString("kAccountID", "")!!
        params["aos_token"] = prefs.getString("kGCM_KEY", "")!!
        return params
    }

    override fun parsor(response: InputStream) {
        val text = response.bufferedReader().readText()
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // An answer that is not JSON is raised as FailureException, carrying the raw text.
            throw FailureException(text, e)
        }
        // optInt gives 0 when error_code is missing, so such an answer reads as success.
        errorCode = json.optInt("error_code")
        errorMsg = json.optString("error_msg")
        result = json
    }

    /**
     * Null until parsor has run.
     */
    override fun body(): Any? = result
}
