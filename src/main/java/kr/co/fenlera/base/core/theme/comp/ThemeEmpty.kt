/*
 * Applies a theme with no menu bar: applying the main theme only hides the inherited menu layout
 * and adds nothing else.
 */
package kr.co.fenlera.base.core.theme.comp

import android.app.Activity
import android.view.View
import androidx.core.graphics.Insets
import kr.co.fenlera.base.core.theme.CommonMkTheme
import org.json.JSONObject

open class ThemeEmpty(ac: Activity, jsonObject: JSONObject) :
    CommonMkTheme(ac, jsonObject) {
    override fun applyTheMainTheme(inset: Insets) {
        menuLayout?.visibility = View.GONE
    }
}
