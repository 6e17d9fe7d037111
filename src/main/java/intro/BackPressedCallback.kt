package intro

import androidx.activity.OnBackPressedCallback
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.fragments.WebFragment
import app.main.BaseActivity

/**
 * Back on a single-page screen: the page goes back while it can, then the screen closes.
 */
class BackPressedCallback(private val activity: BaseActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as? WebFragment
        val webView = fragment?.webView
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
        } else {
            activity.finish()
        }
    }
}
