package ui

import kr.co.fenlera.base.core.WWebView

/**
 * The page a WWebView loads after its set-up: [urlParam] itself, or, with [postParams], those POSTed
 * to it as a form. Nothing without a URL.
 */
class PendingPageLoad(
    private val urlParam: String?,
    private val postParams: HashMap<String, String>?,
    private val webView: WWebView
) : Runnable {
    override fun run() {
        val url = urlParam ?: return
        if (postParams == null) {
            webView.loadPage(url)
        } else {
            val form = postParams.entries.joinToString("&") { "${it.key}=${it.value}" }
            webView.postUrl(url, form.toByteArray())
        }
    }
}
