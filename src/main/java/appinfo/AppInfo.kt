package appinfo

import account.AccountStore
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import config.AppConfig
import kr.co.fenlera.base.R
import org.json.JSONObject

/**
 * What the app knows of itself: settings, strings and what the API key check stored in "_pref_app".
 */
class AppInfo(private val context: Context) {

    fun preferences(): SharedPreferences = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)

    val appKey: String get() = AppConfig.instance?.getValue("app.key").orEmpty()

    fun appName(): String = context.getString(R.string.app_name)

    fun channelId(): String = AppConfig.instance?.getValue("app.channel.id").orEmpty().ifEmpty { context.packageName }

    /** The site URL from the key check. */
    fun baseUrl(): String = preferences().getString("kApiUrl", "")!!

    val startUrl: String get() = baseUrl()

    /** A page of the shop's own site: one relative to it, or an http(s) URL on its host. */
    fun isSitePage(page: String): Boolean {
        val uri = Uri.parse(page)
        return uri.scheme == null || uri.scheme in listOf("http", "https") && uri.host == Uri.parse(baseUrl()).host
    }

    fun cookieUrl(): String = preferences().getString("kCookieUrl", "")!!

    /** The stored intro ({"part": [...], "version": n}), or null. */
    val introInfo: JSONObject?
        get() = try {
            JSONObject(preferences().getString("kIntroInfoV5", "")!!)
        } catch (e: Exception) {
            null
        }

    val userInfo: JSONObject? get() = AccountStore(context).loadLoginInfo()
}
