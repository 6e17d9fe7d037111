package app.web

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import java.io.ByteArrayInputStream
import kr.co.fenlera.base.core.WWebView
import web.WebEventListener

/**
 * Hands the page events of [webView] on to [callback]. A stylesheet whose name is a key of
 * [cssOverrides] is answered with that CSS instead of being fetched.
 */
class WWebClient(private val webView: WWebView, private val fragment: Fragment) : WebViewClient() {
    var callback: WebEventListener? = null
    val cssOverrides = HashMap<String, String>()

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val name = request.url.lastPathSegment ?: return null
        val css = cssOverrides[name] ?: return null
        return WebResourceResponse("text/css", "utf-8", ByteArrayInputStream(css.toByteArray()))
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return callback?.shouldOverrideUrlLoading(request.url.toString()) ?: false
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        webView.currentUrl = url
        callback?.onPageStarted(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        callback?.onPageFinished(url)
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        callback?.visiableWebView(view)
    }
}
