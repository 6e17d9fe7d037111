/*
 * Keeps the empty theme's hidden menu but pads the web view container by the system bar insets.
 * Top padding is the top inset unless the status bar is extended. Bottom padding is
 * decidedMenuHeight() plus the bottom inset unless the bottom bar is extended. Menu messages are
 * shown as long toasts.
 */
package kr.co.fenlera.base.core.theme.comp

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Toast
import androidx.core.graphics.Insets
import org.json.JSONObject
import util.SnackbarHolder

class ThemeT3(
    activity: Activity,
    jsonObject: JSONObject
) : ThemeEmpty(activity, jsonObject) {
    override fun applyTheMainWebViewTheme(inset: Insets) {
        webViewContainer?.let { webViewContainer ->

            var insetTop = inset.top
            var insetBottom = inset.bottom

            if (isExtendStatusBar) {
                insetTop = 0
            } else {
                webViewContainer.background = ColorDrawable(Color.parseColor(statusBarColor))
            }

            if (isExtendBottomBar) {
                insetBottom = 0
            } else {
                webViewContainer.background = ColorDrawable(Color.parseColor(statusBarColor))
            }


            // With a 48px bottom inset and no extended bottom bar, the bottom padding is
            // decidedMenuHeight() + 48.
            val bottomPadding = decidedMenuHeight() + insetBottom
            webViewContainer.setPadding(
                webViewContainer.paddingLeft,
                insetTop,
                webViewContainer.paddingRight,
                bottomPadding
            )

        }
    }

    override fun menuSnackbar(activity: Activity, message: String){
        // Cancels the previous toast held in SnackbarHolder so a new message replaces it instead
        // of queuing behind it; the new toast is stored for the next call to cancel.
        SnackbarHolder.toast?.cancel()
        val toast = Toast.makeText(
            activity,
            message,
            Toast.LENGTH_LONG
        )
        toast.show()
        SnackbarHolder.toast = toast

    }

}
