/*
 * Binds a theme's menu item view to one of seven fixed actions: back, forward, reload or home on
 * the theme's current web view, sharing its URL, or opening the notice or settings screen.
 * ableAction lets a theme check a click name before applyAction binds it.
 */
package kr.co.fenlera.base.core.theme

import android.app.Activity
import android.content.Intent
import android.view.View
import appinfo.AppInfo
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.WSettingActivity

/** The menu actions every theme shares. */
object ThemeApply {
    private val actions = setOf("prev", "next", "reload", "home", "share", "push", "setting")

    /**
     * A null or unknown name gives false.
     */
    fun ableAction(click: String?): Boolean = click in actions

    fun applyAction(theme: CommonMkTheme, activity: Activity, view: View, click: String) {
        view.isClickable = true
        view.setOnClickListener {
            // Looked up on every click, so a web view that replaces the old one after binding is
            // still used. When it is null, the page actions do nothing.
            val webView = theme.webView
            when (click) {
                "prev" -> webView?.goBack()
                "next" -> webView?.goForward()
                "reload" -> webView?.reload()
                "home" -> webView?.loadPage(AppInfo(activity).baseUrl())
                "share" -> {
                    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, webView?.url)
                    // A null title still shows the chooser, so the user picks the target app each
                    // time.
                    activity.startActivity(Intent.createChooser(intent, null))
                }
                "push" -> activity.startActivity(Intent(activity, WNofiActivity::class.java))
                "setting" -> activity.startActivity(Intent(activity, WSettingActivity::class.java))
            }
        }
    }
}
