/*
 * Handles the cancel button of the marketing consent dialog. When the message sets marketing_re_yn
 * to "Y" and popups are enabled, it opens a second, non-cancelable dialog with the re-confirmation
 * title and text. Its buttons are wrapped in ChainedButtonListener around the same positive and
 * negative listeners. Otherwise the click goes straight to the negative listener.
 */
package app.marketing

import android.content.DialogInterface
import app.main.BaseActivity
import app.popup.TwoButtonDialog
import org.json.JSONObject

class MarketingClickListener(
    private val marketingInfo: JSONObject,
    private val popupEnabled: Boolean,
    private val context: BaseActivity,
    private val negativeListener: MarketingButtonListener,
    private val positiveListener: MarketingButtonListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // Declining may require a second confirmation before it is applied
        if (marketingInfo.optString("marketing_re_yn") == "Y" && popupEnabled) {
            val confirmListener =
                ChainedButtonListener(positiveListener)
            val cancelListener =
                ChainedButtonListener(negativeListener)
            val dialog = TwoButtonDialog(context)
            val popup: TwoButtonDialog?
            if (marketingInfo.optString("marketing_re_yn", "").isNotEmpty()) {
                dialog.title = marketingInfo.optString("marketing_title_re")
                dialog.message = marketingInfo.optString("marketing_msg_re")
                dialog.confirmText = "동의"
                dialog.cancelText = "미동의"
                dialog.confirmListener = confirmListener
                dialog.cancelListener = cancelListener
                // The dialog is not cancelable, so the user must answer with one of the two
                // buttons.
                dialog.setCancelable(false)
                popup = dialog
            } else {
                dialog.dismiss()
                popup = null
            }
            popup?.show()
        } else {
            negativeListener.onClick(dialogInterface, which)
        }
    }
}
