/*
 * Holds what every menu theme shares. It reads the theme's "ui" object for the status bar colour
 * and the two extend flags, and finds the menu and web container views in the activity. It also
 * offers helpers to build the menu row and its background, show the push badge, show a snackbar
 * and colour the system bars. Subclasses override decidedMenuHeight and applyTheMainTheme.
 * applyTheMainWebViewTheme adds that menu height to the insets to pad the web container, so the
 * page is not hidden behind the menu or the bars.
 */
package kr.co.fenlera.base.core.theme

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.core.view.WindowCompat
import com.google.android.material.snackbar.Snackbar
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WWebView
import org.json.JSONObject
import util.SnackbarCallback
import util.SnackbarHolder

/**
 * Base of the menu themes: jsonObject is the stored get_theme answer, its "ui" object is the
 * theme's data.
 */
abstract class CommonMkTheme(val activity: Activity, jsonObject: JSONObject) {
    companion object {
        /** Theme names ThemeFactory can build, sent to the server as able_theme. */
        val ABLE_THEME = listOf("T1", "T2", "T3", "T4", "T50", "T60")
    }

    /**
     * Null when the answer has no "ui" object, and every setting read from it then takes its
     * default.
     */
    val uiData: JSONObject? = jsonObject.optJSONObject("ui")
    val menuLayout: ViewGroup? = activity.findViewById(R.id.wisa_menu)
    val webViewContainer: ViewGroup? = activity.findViewById(R.id.wisa_web_container)
    /**
     * Read on each access rather than stored, so it follows the root fragment's current web view.
     * It is null when the activity is not a WMainActivity or has no root fragment yet.
     */
    val webView: WWebView?
        get() = (activity as? WMainActivity)?.getWebRootFragment()?.webView

    /**
     * optString gives an empty string for a missing key, so a missing or empty value both fall
     * back to "#ffffff". Any other value must be one that Color.parseColor accepts, because
     * applyBarStyle and applyNavi both parse it.
     */
    val statusBarColor: String = uiData?.optString("statusBarColor").takeUnless { it.isNullOrEmpty() } ?: "#ffffff"
    /**
     * optBoolean is false when the key is missing or not a boolean.
     */
    val isExtendStatusBar: Boolean = uiData?.optBoolean("extendStatusBar") ?: false
    val isExtendBottomBar: Boolean = uiData?.optBoolean("extendBottomBar") ?: false

    fun clearView() {
        menuLayout?.removeAllViews()
    }

    /** A horizontal row of count equal slots, padded above the bottom inset. */
    fun createMenuLayout(count: Int, inset: Insets?): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        weightSum = count.toFloat()
        // A null inset pads nothing, so the row sits flush with the bottom.
        setPadding(0, 0, 0, inset?.bottom ?: 0)
    }

    fun createMenuBg(color: String): Drawable = ColorDrawable(Color.parseColor(color))

    /** Shows the new-push badge while the stored badge count is above 0. */
    fun updateAppbadge() {
        val badge = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getInt("kAppBadge", 0)
        // A missing view is skipped, and a missing key reads as 0, which hides the badge.
        activity.findViewById<View>(R.id.wisa_push_isnew)?.visibility = if (badge > 0) View.VISIBLE else View.GONE
    }

    /**
     * 0 means no space is kept for a menu. Whatever an override returns is added to the web
     * container's bottom padding.
     */
    open fun decidedMenuHeight(): Int = 0

    open fun applyTheMainTheme(inset: Insets) {}

    open fun applyTheMainWebViewTheme(inset: Insets) {
        webViewContainer?.let {
            // With an extended status bar the page runs under the bar. For example, inset.top 24
            // with extend false pads 24 at the top, and a menu height of 56 with inset.bottom 48
            // pads 104 at the bottom.
            val top = if (isExtendStatusBar) 0 else inset.top
            it.setPadding(it.paddingLeft, top, it.paddingRight, decidedMenuHeight() + inset.bottom)
        }
    }

    open fun menuSnackbar(activity: Activity, message: String) {
        // Dismisses the held snackbar first, so only one message shows at a time.
        SnackbarHolder.snackbar?.dismiss()
        // Without a menu layout, the snackbar anchors to the activity's content root.
        val view = menuLayout ?: activity.findViewById(android.R.id.content)
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        // Registered before show, so the holder is cleared when this snackbar goes away.
        snackbar.addCallback(SnackbarCallback())
        snackbar.show()
        // Kept so that the next call can dismiss it.
        SnackbarHolder.snackbar = snackbar
    }

    /** Paints the status and navigation bars, with dark icons on a light colour. */
    fun applyBarStyle() {
        val color = Color.parseColor(statusBarColor)
        activity.window.statusBarColor = color
        activity.window.navigationBarColor = color
        // A luminance above 0.5 counts as light and turns the bar icons dark. The default
        // "#ffffff" has luminance 1.0, so it gets dark icons.
        val light = ColorUtils.calculateLuminance(color) > 0.5
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).run {
            isAppearanceLightStatusBars = light
            isAppearanceLightNavigationBars = light
        }
    }

    fun applyNavi() {
        // Uses the same colour as the system bars, and does nothing when the activity has no
        // navibar view.
        activity.findViewById<View>(R.id.wisa_navibar)?.setBackgroundColor(Color.parseColor(statusBarColor))
    }
}
