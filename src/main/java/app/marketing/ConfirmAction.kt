package app.marketing

import android.app.Dialog
import android.content.DialogInterface

/**
 * Closes the app after the root (kind 0) or tamper (kind 1) notice.
 */
class ConfirmAction(val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        (dialog as? Dialog)?.ownerActivity?.finishAffinity()
    }
}
