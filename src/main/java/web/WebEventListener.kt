package web

import android.webkit.WebView

/**
 * Page events that WWebClient hands on.
 */
interface WebEventListener {
    fun onPageStarted(url: String?)
    fun onPageFinished(url: String?)
    fun shouldOverrideUrlLoading(url: String?): Boolean
    fun visiableWebView(webView: WebView?)
}
