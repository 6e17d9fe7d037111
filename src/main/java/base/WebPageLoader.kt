package base

import androidx.core.view.ViewCompat
import app.main.WebInsetsListener
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.fragments.WebSingleFragment

/**
 * Posted once the notice screen is laid out: its web view loads [url] with [params], padded for the
 * navibar and the system bars as they are now.
 */
class WebPageLoader(
    private val activity: WNofiActivity,
    private val fragment: WebSingleFragment?,
    private val url: String,
    private val params: HashMap<String, String>
) : Runnable {
    override fun run() {
        val view = fragment?.view ?: return
        val insets = ViewCompat.getRootWindowInsets(view) ?: return
        WebInsetsListener(activity, fragment, url, params).onApplyWindowInsets(view, insets)
    }
}
