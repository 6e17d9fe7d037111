/*
 * Forwards the WebView's download requests to WWebView's static handler, together with this view.
 */
package ui

import android.webkit.DownloadListener
import kr.co.fenlera.base.core.WWebView

/**
 * Hands the page's downloads to WWebView.handleDownload.
 */
class WebDownloadListener(private val view: WWebView) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        // contentLength is not passed on.
        WWebView.handleDownload(view, url, userAgent, contentDisposition, mimetype)
    }
}
