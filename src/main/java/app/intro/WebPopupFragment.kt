package app.intro

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.fragments.WebFragment

/**
 * The window a page opens (window.open): its own WWebView over the page, closed through
 * onCloseWindow. [opener] is the fragment whose page opened it.
 */
class WebPopupFragment : WebFragment() {
    var opener: WebFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val popupView = webView!!
        popupView.id = R.id.wisa_webview
        popupView.setBackgroundColor(Color.WHITE)
        return popupView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The page is handed over by onCreateWindow's transport, so nothing is loaded here.
        webView?.initWebView(this, null, null, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed by the page or by back, the window lets its opener open another.
        opener?.isOpenNewWindow = false
    }
}
