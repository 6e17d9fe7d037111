package app.web

import android.content.DialogInterface
import android.webkit.JsResult

/**
 * Answers the page's dialog: kind 0 confirms, 1 cancels, 2 (an alert, already answered) only closes.
 */
class JsDialogClickListener(private val result: JsResult, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> result.confirm()
            1 -> result.cancel()
        }
    }
}
