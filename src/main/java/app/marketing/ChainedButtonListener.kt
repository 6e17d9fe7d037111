package app.marketing

import android.content.DialogInterface

/**
 * A button of the second marketing dialog, answering through the first dialog's listener.
 */
class ChainedButtonListener(
    private val next: MarketingButtonListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        next.onClick(dialog, which)
    }
}
