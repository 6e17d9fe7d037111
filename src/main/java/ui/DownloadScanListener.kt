package ui

import android.media.MediaScannerConnection
import android.net.Uri
import kr.co.fenlera.base.core.WWebView

/**
 * Once a saved download is scanned, shows the notification that opens it.
 */
class DownloadScanListener(
    private val view: WWebView,
    private val fileName: String,
    private val type: String
) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        WWebView.showDownloadNotification(view, fileName, type, uri)
    }
}
