package app.marketing

import android.app.Dialog
import android.content.DialogInterface

/**
 * Closes the app after the root or tamper notice.
 */
class ConfirmAction : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        (dialog as? Dialog)?.ownerActivity?.finishAffinity()
    }
}
