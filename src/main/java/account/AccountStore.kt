package account

import android.content.Context
import java.util.UUID
import org.json.JSONObject

/**
 * The device id and the saved login info (userId, password), in the "_pref_app" preferences.
 */
class AccountStore(context: Context) {
    private val preferences = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)

    /** Made once, on first use. */
    fun getDeviceId(): String {
        val saved = preferences.getString("kDeviceId", null)
        if (saved != null) return saved
        val deviceId = UUID.randomUUID().toString()
        preferences.edit().putString("kDeviceId", deviceId).commit()
        return deviceId
    }

    /** Null clears it. */
    fun saveLoginInfo(info: JSONObject?) {
        preferences.edit().putString("kUserInfo", info?.toString()).commit()
    }

    fun loadLoginInfo(): JSONObject? {
        return preferences.getString("kUserInfo", null)?.let { JSONObject(it) }
    }
}
