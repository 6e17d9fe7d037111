/*
 * Picks the menu theme from the get_theme answer stored under kThemeInfoV2 and passes each theme
 * the whole answer, not only its ui part.
 */
package kr.co.fenlera.base.core.theme

import android.app.Activity
import android.content.Context
import kr.co.fenlera.base.core.theme.comp.ThemeEmpty
import kr.co.fenlera.base.core.theme.comp.ThemeT1
import kr.co.fenlera.base.core.theme.comp.ThemeT2
import kr.co.fenlera.base.core.theme.comp.ThemeT3
import kr.co.fenlera.base.core.theme.comp.ThemeT4
import kr.co.fenlera.base.core.theme.comp.ThemeT50
import kr.co.fenlera.base.core.theme.comp.ThemeT60
import org.json.JSONObject

object ThemeFactory {
    /** Builds the theme named by the stored get_theme answer; none, unknown or unparsable gives ThemeEmpty. */
    fun createTheme(activity: Activity): CommonMkTheme {
        val info = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kThemeInfoV2", "")
        // A missing or unparsable stored value is caught and replaced by an empty object, which
        // names no theme.
        val json = try { JSONObject(info ?: "") } catch (e: Exception) { JSONObject() }
        // Names must match exactly and are case-sensitive. For example, "t1" builds ThemeEmpty.
        return when (json.optString("theme")) {
            "T1" -> ThemeT1(activity, json)
            "T2" -> ThemeT2(activity, json)
            "T3" -> ThemeT3(activity, json)
            "T4" -> ThemeT4(activity, json)
            "T50" -> ThemeT50(activity, json)
            "T60" -> ThemeT60(activity, json)
            else -> ThemeEmpty(activity, json)
        }
    }
}
