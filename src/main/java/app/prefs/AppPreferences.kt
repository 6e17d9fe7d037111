package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The "_pref_app" preferences.
 */
class AppPreferences(private val context: Context) {
    fun getEditor(): SharedPreferences.Editor =
        context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).edit()
}
